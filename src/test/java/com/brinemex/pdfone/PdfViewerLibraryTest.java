/*
 * Checks the native font library from separate JVMs started by java, which runs this JVM's own
 * java binary and returns the child's merged output. One child gets a jar of the main classes with
 * each .so file left out, so PdfViewer loads from a folder without the library, and LibraryProbe
 * reports what it finds. The other test starts the example program and lets ScreenProbe, in a
 * third JVM, watch the screen for its window.
 */
package com.brinemex.pdfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Assume;
import org.junit.Test;

/**
 * Runs in other JVMs: the font library from a jar whose folder lacks it, and the example program
 * (this one needs a display, e.g. under xvfb-run).
 */
public class PdfViewerLibraryTest {

	/** Prints whether the font library is loaded, then loads it from each folder given */
	public static class LibraryProbe {
		/**
		 * The first line is the state before any call. Each folder then adds the exception's
		 * message only when loading fails, followed by the flag. A folder without the library and
		 * then one with it give four lines: false, the message, false, true.
		 */
		public static void main(String[] args) {
			System.out.println(PdfViewer.isFontProcessorLibraryLoaded());
			for (int i = 0; i < args.length; i++) {
				try {
					PdfViewer.loadFontProcessorLibrary(args[i]);
				} catch (PdfException e) {
					System.out.println(e.getMessage());
				}
				System.out.println(PdfViewer.isFontProcessorLibraryLoaded());
			}
		}
	}

	/** Waits up to 30 s for a red area of 100 x 100 pixels on the screen */
	public static class ScreenProbe {
		public static void main(String[] args) throws Exception {
			Robot robot = new Robot();
			// 60 rounds of 500 ms make the 30 s, and a capture is taken only after each sleep, so
			// the window has time to appear.
			for (int i = 0; i < 60; i++) {
				Thread.sleep(500);
				BufferedImage img = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
				int red = 0;
				for (int y = 0; y < img.getHeight(); y++) {
					for (int x = 0; x < img.getWidth(); x++) {
						// Alpha is masked off and only exact pure red counts; more than 10000 such
						// pixels means an area of at least 100 x 100.
						if ((img.getRGB(x, y) & 0xffffff) == 0xff0000) {
							red++;
						}
					}
				}
				if (red > 10000) {
					System.out.println("shown");
					return;
				}
			}
			System.out.println("not shown");
		}
	}

	/**
	 * The folder or jar the class was loaded from, as a File.
	 */
	private static File classes(Class c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static String java(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Standard error is merged into the output, and the stream is read to its end before
		// waitFor, so a child that writes a lot can't stall on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		p.waitFor();
		return out.toString();
	}

	private static void addToJar(JarOutputStream jar, File dir, String prefix) throws Exception {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				addToJar(jar, files[i], prefix + files[i].getName() + "/");
			} else if (!files[i].getName().endsWith(".so")) {
				jar.putNextEntry(new JarEntry(prefix + files[i].getName()));
				jar.write(Files.readAllBytes(files[i].toPath()));
			}
		}
	}

	@Test
	public void loadsTheFontLibraryNextToTheClassesOrFromAFolder() throws Exception {
		assertTrue(PdfViewer.isFontProcessorLibraryLoaded());

		File classes = classes(PdfViewer.class);
		File dir = Files.createTempDirectory("pdfone").toFile();
		File jarFile = new File(dir, "pdfone.jar");
		// deleteOnExit removes files in the reverse order of registration, so the jar goes first
		// and the folder is then empty.
		dir.deleteOnExit();
		jarFile.deleteOnExit();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
		addToJar(jar, classes, "");
		jar.close();
		// The jar comes first on the class path, so PdfViewer is loaded from the temporary folder.
		// The probe then tries that folder and then the compiled classes folder. Splitting on
		// whitespace before each newline also drops any carriage return.
		String[] lines = java("-cp", jarFile + File.pathSeparator + classes(LibraryProbe.class), LibraryProbe.class.getName(),
				dir.getPath(), classes.getPath()).trim().split("\\s*\n");
		assertEquals("false", lines[0]);
		assertTrue(lines[1], lines[1].startsWith(PdfMessages.getString("could_not_load_pdfonejfont_library")));
		assertEquals("false", lines[2]);
		assertEquals("true", lines[3]);
	}

	@Test
	public void exampleShowsTheDocumentInAWindow() throws Exception {
		// Skipped rather than failed when no display is set.
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		File pdf = File.createTempFile("example", ".pdf");
		pdf.deleteOnExit();
		Files.write(pdf.toPath(), ViewerTestSupport.pdf(2).toBytes());
		// the README's command, from the project folder
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-cp", classes(PdfViewer.class).getPath() + File.pathSeparator
				+ new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim(), "examples/ViewerExample.java", pdf.getPath() };
		// The example's output goes to this test's console, and destroy in the finally block ends
		// it even when the assertion fails.
		Process example = new ProcessBuilder(cmd).inheritIO().start();
		try {
			assertEquals("shown", java("-cp", classes(ScreenProbe.class).getPath(), ScreenProbe.class.getName()).trim());
		} finally {
			example.destroy();
		}
	}
}
