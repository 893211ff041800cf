import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.brinemex.pdfone.PdfViewer;

/**
 * Shows a PDF in a window; after the build (see the README):
 * java -cp "target/classes:$(cat target/classpath.txt)" examples/ViewerExample.java file.pdf [password]
 */
public class ViewerExample {

	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			PdfViewer viewer = new PdfViewer();
			JFrame frame = new JFrame(args[0]);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(viewer);
			frame.setSize(900, 1000);
			frame.setVisible(true);
			try {
				viewer.loadDocument(args[0], args.length > 1 ? args[1] : "");
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		});
	}
}
