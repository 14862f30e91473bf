/*
 * Shows a PDF document, loaded from a file or from raw bytes, inside a MsgBox dialog with print
 * and close buttons. Each constructor parses the input into pdfFile and builds the viewable
 * pdfDocument from it. If parsing fails, pdfDocument is left null and an error dialog is shown
 * instead of setting the buttons. createPersonnalArea hands pdfDocument to a PdfViewer sized from
 * the screen. btnPressed prints pdfFile on a printer the user picks.
 */
package ca.ralvivio.dossier.report;

import ca.ralvivio.controls.MsgBox;

import com.sun.pdfview.PDFFile;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.print.PrintService;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.nightlabs.eclipse.ui.pdfviewer.OneDimensionalPdfDocument;
import org.nightlabs.eclipse.ui.pdfviewer.PdfDocument;
import org.nightlabs.eclipse.ui.pdfviewer.PdfFileLoader;
import org.nightlabs.eclipse.ui.pdfviewer.PdfViewer;

/**
 * Visualisation d'un document pdf.
 * @see MsgBox
 */
public class ViewPdfWindow extends MsgBox{

  /** label du bouton 'imprimer'. */
  private final static String PRINT = Messages.getString("SaySWTMessage.PRINT");
  /** label du bouton 'fermer'. */
  private final static String CLOSE = Messages.getString("SaySWTMessage.FERMER");
  /** message d'information. */
  private final static String PREVIEW = Messages.getString("SaySWTMessage.PREVIEW");
  /** texte du message, le nom du rapport. */
  private final String texte;
  /** document pdf. */
  private final PdfDocument pdfDocument;
  /** fichier pdf. */
  private PDFFile pdfFile = null;

  /**
   * Constructeur.
   *
   * @param parentShell
   *          fenetre appelant
   * @param pdfFile
   *          fichier pdf.
   */
  public ViewPdfWindow(final Shell parentShell, final File pdfFile) {
    super(parentShell, PREVIEW + ": " + pdfFile.getName(), null, null);
    texte = pdfFile.getName();
    // An IOException is only printed, so pdfFile stays null and control falls into the error
    // branch below.
    try {
      this.pdfFile = PdfFileLoader.loadPdf(pdfFile, new NullProgressMonitor());
    } catch (IOException e) {
      e.printStackTrace();
    }
    // pdfDocument is final, so each branch must assign it; the buttons are only labelled when
    // loading succeeded.
    if (this.pdfFile != null) {
      pdfDocument = new OneDimensionalPdfDocument(this.pdfFile, new NullProgressMonitor());
      setButtonLabels(new String[] { PRINT, CLOSE });
      setImageType(0);
    } else {
      pdfDocument = null;
      MessageDialog.openError(parentShell,"Erreur","Le fichier "+pdfFile.getName()+ " n'a pu être lu.");
    }
  }

  /**
   * Constructeur.
   *
   * @param parent
   *          composant appelant
   * @param pdfData
   *          contenu du document pdf.
   */
  public ViewPdfWindow(final Composite parent, final byte[] pdfData) {
    // Raw bytes carry no file name, so a fixed label serves as the document name used for the
    // print job.
    texte = "Document numérisé";
    try {
      // wrap shares pdfData rather than copying it, so changes to the array after this point are
      // seen by the parser.
      ByteBuffer byteBuffer = ByteBuffer.wrap(pdfData);
      pdfFile = new PDFFile(byteBuffer);
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (pdfFile != null) {
      pdfDocument = new OneDimensionalPdfDocument(this.pdfFile, new NullProgressMonitor());
      setButtonLabels(new String[] { PRINT, CLOSE });
      setImageType(0);
    } else {
      pdfDocument = null;
      MessageDialog.openError(parent.getShell(),"Erreur","Le document numérisé n'a pu être interprété en pdf.");
    }
  }

  /**
   * Permet d'insérer une partie personnelle.
   *
   * @param parent
   *            composant parent.
   * @return composite ajouté.
   */
  protected Control createPersonnalArea(final Composite parent) {

    final Composite main = new Composite(parent,SWT.NONE);
    main.setLayout(new FormLayout());
    final PdfViewer pdfViewer = new PdfViewer();
    pdfViewer.setPdfDocument(pdfDocument);
    final Control pdfViewerControl = pdfViewer.createControl(main, SWT.BORDER);
    // The viewer is sized from the whole display rather than the parent, leaving margins for the
    // dialog chrome and buttons.
    final Rectangle displayBounds = getShell().getDisplay().getBounds();
    final FormData data = new FormData();
    data.top = new FormAttachment(0);
    data.left = new FormAttachment(0);
    // For a 1920x1080 display this gives a 1885 by 880 viewer area.
    data.width = displayBounds.width - 35;
    data.height = displayBounds.height - 200;
    pdfViewerControl.setLayoutData(data);

    return main;
  }

  /**
   * Lance l'impression du document.
   *
   * @param btnId
   *            numero du bouton
   */
  protected void btnPressed(final int btnId) {
    // Index 0 is PRINT, the first label set in the constructors; any other button, such as CLOSE,
    // does nothing here.
    if (btnId==0) {
      final PrintService[] printServices = PrinterJob.lookupPrintServices();
      // The printer names are kept in the same order as the print services found.
      final String printers[] = new String[printServices.length];
      for (int i = 0; i < printServices.length; i++) {
        printers[i] = printServices[i].getName();
      }
      final String service = SaySWTMessage.getPrinter(printers);
      // A null choice means no printer was selected, so nothing is printed.
      if (service != null) {
        final PrintPdf print = new PrintPdf(pdfFile, service, texte, 1);
        try {
          print.print();
        } catch (PrinterException e) {
          e.printStackTrace();
          // A printing failure is reported to the user with the chosen printer name, and the
          // dialog stays open.
          MessageDialog.openError(getShell(), "Erreur", "Le document n'a pu être imprimé sur " + service + ".");
        }
      }
    }
  }

  /**
   * Returns the file name, or the fixed label when the document came from bytes.
   */
  public String getTexte() {
    return texte;
  }
}
