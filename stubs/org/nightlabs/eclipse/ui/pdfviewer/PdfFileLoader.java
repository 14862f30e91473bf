// Stand-in for the NightLabs PDF viewer (org.nightlabs.eclipse.ui.pdfviewer), which no registry
// serves: only what ViewPdfWindow calls, written from its calls, on PDFRenderer.
package org.nightlabs.eclipse.ui.pdfviewer;

import com.sun.pdfview.PDFFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.eclipse.core.runtime.IProgressMonitor;

public class PdfFileLoader {

	/**
	 * The PDF of that file; IOException when the file can't be read or is no PDF.
	 */
	public static PDFFile loadPdf(File file, IProgressMonitor monitor) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			FileChannel channel = raf.getChannel();
			return new PDFFile(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()));
		} finally {
			raf.close();
		}
	}
}
