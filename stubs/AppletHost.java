// Stand-in for the browser that hosts the web client, which no browser here can do any more.
// It loads the client class from webclient.jar as an applet, gives it a stub and a context,
// shows it in a window and starts it. The context prints what the applet asks it to show
// instead of loading a page.
// Run: java stubs/AppletHost.java PATH/webclient.jar [DOCUMENT_URL]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		URL jar = Path.of(args[0]).toUri().toURL();
		URL document = new URL(args.length > 1 ? args[1] : "http://127.0.0.1/play.html");
		Applet applet = (Applet) new URLClassLoader(new URL[] {jar}).loadClass("com.creativescape.client").getConstructor().newInstance();
		AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletHost.class.getClassLoader(), new Class<?>[] {AppletContext.class}, (proxy, method, arguments) -> {
			if (method.getName().equals("showDocument"))
				System.out.println("showDocument " + arguments[0] + (arguments.length > 1 ? " " + arguments[1] : ""));
			return null;
		});
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return document; }
			// Here both bases are the page URL and every parameter is null; a browser gives the
			// folder holding the jar as code base and returns the page's param values.
			public URL getCodeBase() { return document; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame("Web client");
		frame.add(applet);
		frame.setSize(765, 503);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
