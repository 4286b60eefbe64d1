/*
 * Runs the client either as a browser-hosted applet or, through main, inside its own 765 by 503
 * window, and shows a loading screen while a background thread first tries an update and then
 * loads sprites, config and sounds from the cache folder. run reports each stage through
 * setLoadingProgress, which stores the percent and message in fields that paint reads on the AWT
 * thread. A failed update is kept in updateNotice and painted under the bar, but loading still
 * goes on from whatever the local cache already holds.
 */
package com.creativescape;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import unnamed.Archive;
import unnamed.ByteStream;
import unnamed.ClientPaths;
import unnamed.FileUtil;
import unnamed.LocDefinition;
import unnamed.SoundEffect;
import unnamed.SpotAnimType;
import unnamed.SpriteEntry;
import unnamed.Updater;

/**
 * The client: an applet, hosted by a browser as webclient.jar or shown in its own window when
 * started with java -jar. It updates, then loads the cache, showing its progress.
 */
public class client extends Applet implements Runnable {
	/**
	 * Set by init, so it holds whichever instance was initialised last, whether started by main or
	 * by a browser.
	 */
	public static Applet applet;
	/**
	 * Ranges 0..100 as set by run; paint draws the bar percent * 3 pixels wide, so 100 fills 300
	 * pixels inside the 303-pixel frame.
	 */
	private int loadingPercent;
	private String loadingMessage = "Starting up";
	private String updateNotice;

	public static void main(String[] args) {
		client client = new client();
		Frame frame = new Frame("Client V22.2");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Ends the whole JVM, including a loading thread that is still running.
				System.exit(0);
			}
		});
		frame.add(client);
		frame.setSize(765, 503);
		frame.setVisible(true);
		// A plain Frame gives no applet lifecycle, so main calls init and then start itself, in
		// the order a browser would.
		client.init();
		client.start();
	}

	public void init() {
		applet = this;
	}

	public void start() {
		// Loading runs on its own thread so the caller returns at once and the AWT thread stays
		// free to repaint the progress.
		new Thread(this).start();
	}

	public void run() {
		try {
			new Updater(this).update();
		} catch (Exception e) {
			// An update failure of any kind is not fatal: the message is kept for paint and the
			// loaders below still run on the existing cache.
			updateNotice = "Update failed (" + e + "), loading the local cache";
			System.out.println(updateNotice);
		}
		try {
			setLoadingProgress(20, "Loading sprites");
			SpriteEntry.load();
			setLoadingProgress(40, "Loading config");
			// One archive feeds both loaders below, so SpotAnimType and LocDefinition read their
			// entries from the same unzipped config.zip.
			Archive archive = new Archive(FileUtil.readFile(ClientPaths.getCacheDirectory() + "config.zip"));
			SpotAnimType.load(archive);
			LocDefinition.loadDefinitions(archive);
			setLoadingProgress(70, "Loading sounds");
			SoundEffect.load(new ByteStream(FileUtil.readFile(ClientPaths.getCacheDirectory() + "sounds.dat")));
			setLoadingProgress(100, "Loading complete");
		} catch (Exception e) {
			// Keeps the percent reached before the failure, so the bar shows how far loading got;
			// a missing config.zip, for example, stops it at 40.
			setLoadingProgress(loadingPercent, "Error loading the cache: " + e);
		}
	}

	/** Shows percent on the progress bar with the message, and prints them. */
	public void setLoadingProgress(int percent, String message) {
		loadingPercent = percent;
		loadingMessage = message;
		System.out.println(percent + "% " + message);
		repaint();
	}

	public void paint(Graphics g) {
		// Offsets that put the 303 by 33 bar frame near the middle of the panel, whatever its
		// size.
		int x = getWidth() / 2 - 152;
		int y = getHeight() / 2 - 18;
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(new Color(140, 17, 17));
		g.drawRect(x, y, 303, 33);
		g.fillRect(x + 2, y + 2, loadingPercent * 3, 30);
		g.setColor(Color.WHITE);
		g.drawString(loadingMessage, x + 10, y + 22);
		// Only set when the update threw; drawn from near the left edge, 60 pixels below the bar's
		// top.
		if (updateNotice != null)
			g.drawString(updateNotice, 20, y + 60);
	}
}
