/*
 * Builds JasperReports or HTML reports from in-memory rows and sends them to a printer, a PDF file
 * or an HTML file, then shows or prints the result. Callers construct a Report from a report name
 * or from HTML text, add rows with addLine and optional sub-reports with addSubReport, set format
 * and printer options, then call startGeneration. startGeneration resolves a printer, calls
 * generate, which returns a tagged string such as "PDF : path", and acts on that tag. Per-report
 * printer choices persist in a properties file under the user's home, and on Mac or Linux, printer
 * listing and file printing use lpstat and lpr.
 */
package ca.ralvivio.dossier.report;

import ca.ralvivio.controls.ControlsPlugin;
import ca.ralvivio.dossier.lib.LibPlugin;
import ca.ralvivio.oscmd.AppleScript;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.print.PrintService;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseTextField;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class Report {
    /**
     * Message texts from Messages that addLine joins into the log entry for a row whose value
     * count differs from the column count.
     */
    private static final String ERREUR_DANS_UN_RAPPORT__RNLE_NOMBRE_DE_DONNEES_DANS_UNE_LIGNE_DU_RAPPORT = Messages.getString("Report.ERREUR_DANS_UN_RAPPORT__RNLE_NOMBRE_DE_DONNEES_DANS_UNE_LIGNE_DU_RAPPORT");
    private static final String _NE_CORRESPOND_PAS_AU_NOMBRE_DE_COLONES = Messages.getString("Report._NE_CORRESPOND_PAS_AU_NOMBRE_DE_COLONES");
    private static final String LIGNE__RN = Messages.getString("Report.LIGNE__RN");
    private static final String RNCOLONES__RN = Messages.getString("Report.RNCOLONES__RN");
    /**
     * Output modes read by startGeneration and generate; FORMAT_PDF_DIRECT prints the PDF already
     * at reportUniquePdfName instead of filling a report.
     */
    public static final int FORMAT_PRINT = 0;
    public static final int FORMAT_PDF = 1;
    public static final int FORMAT_HTML = 2;
    public static final int FORMAT_PDF_DIRECT = 4;
    /**
     * Column names; each row in lines is expected to hold one value per column, in the same order.
     */
    private String[] columns;
    /**
     * Rows handed to HibernateQueryResultDataSource at fill time; for a sub-report, its rows
     * become the data of the parameter named after it.
     */
    private List<String[]> lines = new ArrayList<String[]>();
    /**
     * reportName is either a bare name resolved under location + "report/" or "ABSOLUTE:" followed
     * by a full .jasper path; reportUniquePdfName is the output PDF path or base path.
     */
    private String reportName, reportUniquePdfName;
    private int format = FORMAT_PRINT;
    private String location;
    private String htmlString;
    /**
     * Sub-reports whose data recursiveParamaterAddition passes to the fill as parameters.
     */
    private final ArrayList<Report> lstSubReport = new ArrayList<Report>();
    private String printer = null;
    private boolean useDefaultPrinter = true;
    private boolean showPdfFile = false;
    /**
     * 0 opens PDFs with the system handler, 2 on Windows prefers SumatraPDF.exe, and any other
     * value opens the in-application ViewPdfWindow.
     */
    private int useInternalPdfViewer;
    private int nombreDeCopies = 1;
    private int increaseFontSizeHtml = 0;
    /**
     * Last tag string returned by generate.
     */
    private String toDo = "";
    /**
     * Static, so each constructor that sets it changes the directory every instance uses to
     * resolve names in getReportLocation and setReportName.
     */
    public static String startDir;
    protected static String sep = System.getProperty("file.separator");
    protected  boolean isLandscape = false;
    protected static boolean onMac = System.getProperty("os.name").toLowerCase().indexOf("mac") > -1;
    protected static boolean onWin = System.getProperty("os.name").toLowerCase().indexOf("win") > -1;

    /**
     * Static and shared by all instances; generate reports it in the "PRINTED" tag after an AWT
     * print.
     */
    private static String printerUsed;
    private String reportNameforPrinterList = null;
    /**
     * Cache of saved per-report printers, loaded lazily from printerFilePath(); keys are the
     * lowercased report name, a colon and the clientname environment value.
     */
    private Properties printersList = null;
    private static IPreferenceStore store = LibPlugin.getDefault().getPreferenceStore();

    /**
     * startDir must be assigned before getReportLocation, which looks for the report under
     * startDir/dossier_report.
     */
    public Report(String reportName, int format, String location, String startDir, String printer, int copies)  throws Exception {
    	this.startDir = startDir;
		this.reportName = getReportLocation(reportName);
		this.format = format;
		this.location = location;
		this.printer = printer;
		setNombreDeCopies(copies);
    }
	
	public Report(String reportName, int format, String location, String startDir, String printer) throws Exception {
		this.startDir = startDir;
		this.reportName = getReportLocation(reportName);
		this.format = format;
		this.location = location;
		this.printer = printer;
		setNombreDeCopies(1);
	}

	/**
	 * Location and start directory come from ReportPlugin; format stays FORMAT_PRINT until
	 * setFormat is called.
	 */
	public Report(String reportName, String[] columns) {

		this.location = ReportPlugin.getLocation();
		this.startDir = ReportPlugin.getMedOfficeLocation();
		this.reportName = getReportLocation(reportName);
		this.columns = columns;
	}
	
	
	/**
	 * HTML-only report: generate converts or prints this text and ignores columns and rows.
	 */
	public Report(String htmlString) {
		this.htmlString = htmlString;
	}
    
    /**
     * Points location and startDir at the report file's folder and marks the name "ABSOLUTE:" so
     * that generate loads that exact file.
     */
    public Report(File reportFile, String[] columns, List<String[]> lines) {
    	location = StringUtils.substringBeforeLast(reportFile.getAbsolutePath(), sep);
    	startDir = location;
    	reportName = "ABSOLUTE:" + reportFile.getAbsolutePath();
        this.columns = columns;
        this.lines = lines;
    }

	/**
	 * Returns the text between the first separator and ".jasper"; for "x/ord.jasper" with "/" as
	 * separator this gives "ord", and a name without ".jasper" makes substring throw.
	 */
	public String getReportName() {
		return reportName.substring(reportName.indexOf(sep)+1, reportName.indexOf(".jasper"));
	}
	
	/**
	 * A name found as startDir/dossier_report/<name>.jasper is stored as "ABSOLUTE:" plus that
	 * path; otherwise it is stored unchanged and generate resolves it against location.
	 */
	public void setReportName(String reportName) {
		if (!reportName.startsWith("ABSOLUTE:")) {
			File file = new File(startDir+sep+"dossier_report"+ sep + reportName + ".jasper");
			if (file.exists()) reportName = "ABSOLUTE:"+startDir+sep+"dossier_report"+ sep + reportName + ".jasper";
		}
		this.reportName = reportName;
	}

    /**
     * Same resolution as setReportName, but returned instead of stored so the constructors can use
     * it.
     */
    private String getReportLocation(String reportName) {
        if (!reportName.startsWith("ABSOLUTE:")) {
			File file = new File(startDir+ sep + "dossier_report"+ sep + reportName + ".jasper");
			if (file.exists()) reportName = "ABSOLUTE:"+startDir+ sep + "dossier_report"+ sep + reportName + ".jasper";
		}
		return reportName;
	}

    /**
     * Edits the .jrxml next to the given .jasper file and recompiles it over the .jasper. Only
     * designs with a page height under 600 are changed, and isLandscape is updated only when that
     * compile succeeds. Load and compile errors are logged, and the file is left as it was.
     */
    public void setOrientationOfReport(File file,  boolean isLandscape){
    	
        String fileNameJasper = file.getAbsolutePath();
        String fileName = fileNameJasper.substring(0, fileNameJasper.lastIndexOf('.'));
        JasperDesign jasperDesign = null;
        try {
            jasperDesign = JRXmlLoader.load(fileName + ".jrxml");
        } catch (JRException e) {
            LibPlugin.log("erreur", e);
        }
        if(jasperDesign != null && jasperDesign.getPageHeight() < 600) {
            jasperDesign.setOrientation(isLandscape?OrientationEnum.LANDSCAPE : OrientationEnum.PORTRAIT);
            try {
                JasperCompileManager.compileReportToFile(jasperDesign, fileNameJasper);
                this.isLandscape=isLandscape;
            } catch (JRException e) {
            	LibPlugin.log("erreur", e);
            }
        }
    }
    
    public void setLandScape(boolean b) {
    	this.isLandscape=b;
    }
    
    public static String compileReport(String reportString) {
    		// The current time in milliseconds gives each call its own temporary name, unless two
    		// calls fall in the same millisecond.
    		String fileName = "_TEMP_"+Calendar.getInstance().getTimeInMillis();
    		return compileReport(reportString, fileName);
    }
    
    /**
     * Compiles JRXML text to MEDOFFICE_HOME + reportName + ".jasper" and returns that path. The
     * path is returned even when parsing or compiling failed and was only logged, so the file may
     * then not exist.
     */
    public static String compileReport(String reportString, String reportName) {
        String fileNameJasper = LibPlugin.MEDOFFICE_HOME + reportName + ".jasper";
        // Deleting the old output first means a failed compile cannot leave a stale .jasper at the
        // returned path.
        if(new File(fileNameJasper).exists())
        	new File(fileNameJasper).delete();
        JasperDesign jd = null;
        ByteArrayInputStream bais = null;
        try {
        	bais = new ByteArrayInputStream(reportString.getBytes("UTF-8"));
            jd = JRXmlLoader.load(bais);
        } catch (UnsupportedEncodingException e) {
            LibPlugin.log("erreur", e);
        } catch (JRException e) {
        	LibPlugin.log("erreur", e);
        }
        if(jd != null) {
            try {
				JasperCompileManager.compileReportToFile(jd, fileNameJasper);
			} catch (JRException e) {
				LibPlugin.log("erreur", e);
			}
		}
        return fileNameJasper;
    }

	
	/**
	 * Loads generic_template.jrxml from the parent of MEDOFFICE_HOME and declares one report field
	 * per FieldData, with its name and value class. It then writes the design as ISO-8859-1 JRXML
	 * to xmlFileName and returns that text. If the template cannot be loaded, nothing is written
	 * and the placeholder "getFields" is returned.
	 */
	public static String createReportFromFields(List<FieldData> fields, String xmlFileName){
		String jrxmlReport="getFields";
		JasperDesign jd = null;
            try {
                jd = JRXmlLoader.load(LibPlugin.MEDOFFICE_HOME + "../" + "generic_template.jrxml");
            } catch (JRException e1) {e1.printStackTrace();}
            if(jd != null) {
				for (FieldData f : fields){
					JRDesignField jf=new JRDesignField();
					jf.setName(f.name);
					jf.setValueClass(f.type);
					try {jd.addField(jf);} catch (JRException e) {	e.printStackTrace();}
				}
				jrxmlReport=JRXmlWriter.writeReport(jd, "ISO-8859-1");
				
				LibPlugin.strToFile(xmlFileName, jrxmlReport);
			}

		return jrxmlReport;
	}
	
	
	/**
	 * Name and Java value class of one field declared by createReportFromFields.
	 */
	public static class FieldData{
		protected String name;
		protected Class<?> type;
		public FieldData(String name, Class<?> type){
			this.name=name;
			this.type=type;
		}
	}
    
	/**
	 * A row whose length differs from the column count is logged, with its values and the column
	 * names separated by "#~#", and is still added.
	 */
	public void addLine(String[] line) {
		if (line.length != this.columns.length) {
			StringBuffer message = new StringBuffer(ERREUR_DANS_UN_RAPPORT__RNLE_NOMBRE_DE_DONNEES_DANS_UNE_LIGNE_DU_RAPPORT
				+ line.length
			+ _NE_CORRESPOND_PAS_AU_NOMBRE_DE_COLONES
				+ this.columns.length + ")...\r\n");
			message.append(LIGNE__RN);
			for (String element : line) {
				message.append(element + "#~#");
				}
			message.append(RNCOLONES__RN);
			for (String column : this.columns) {
				message.append(column + "#~#");
				}
			LibPlugin.log(message.toString(), null);
			}
		lines.add(line);
		}
	/**
	 * The sub-report is added even when null; the null case only prints a message.
	 */
	public void addSubReport(Report subReport) {
		this.lstSubReport.add(subReport); 
		if (subReport==null)
			System.out.println("erreur");
	}
	/**
	 * Builds a row from a name-to-value map: each key goes to the first column with that name,
	 * keys matching no column are dropped, and unmatched columns stay "". With columns
	 * {"nom","age"} and {"age":"42","x":"1"}, the row is {"","42"}.
	 */
	@SuppressWarnings("unchecked")
	public void addLine(Hashtable<String, String> line) {
		String[] strLine = new String[columns.length];
		for (int i = 0; i < strLine.length; i++) {
			strLine[i] = "";
		}
		Iterator<Map.Entry<String, String>> i = line.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> entry = i.next();
			String columnName = entry.getKey();
			for (int j = 0; j < columns.length; j++) {
				if (columns[j].equals(columnName)) {
					strLine[j] = entry.getValue();
					break;
				}
			}
		}
		addLine(strLine);
	}
	
	/**
	 * Showing the PDF is switched on only for FORMAT_PDF, so call setShowPdfFile after setFormat
	 * to override it.
	 */
	public void setFormat(int format) {
		this.format = format;
		setShowPdfFile(this.format == FORMAT_PDF);
	}
	
	/**
	 * Resolves a printer when printing, then produces output through generate, or prints an
	 * existing PDF for FORMAT_PDF_DIRECT. It then prints, views or just returns the output
	 * according to the returned tag. Returns the PDF or HTML path; it returns null for direct
	 * printing, when no printer is chosen, or when an exception was logged before a path was set.
	 */
	public String startGeneration() {
		String pdfFileName = null;
		try {
			
			String reportNameSimple = getSimpleReportName(reportName);
			System.out.println("reportName="+reportName+", reportNameSimple="+reportNameSimple);
			PrintPdf print = null;
			// With useDefaultPrinter, the printer saved for this report is tried first. If none is
			// saved, or defaults are off, SaySWTMessage.getDefaultPrinter supplies one, and a null
			// result cancels generation.
			if (format == FORMAT_PRINT || format == FORMAT_PDF_DIRECT) {
				if (useDefaultPrinter) printer	=	loadReportDefaultPrinter(getReportNameforPrinterList(reportNameSimple));
				else printer = null;
				if ((useDefaultPrinter && (printer==null || printer.trim().length()==0)) || !useDefaultPrinter) printer = SaySWTMessage.getDefaultPrinter(getReportNameforPrinterList(reportNameSimple));
				if (printer == null)
	    			return pdfFileName;
			}
			if (format == FORMAT_PDF_DIRECT) {
				try {
					print = new PrintPdf(new File(getReportUniquePdfName()), printer, getReportUniquePdfName(), getNombreDeCopies());
				} catch (PrinterException e1) {
					// On a printer error, a printer is asked for again, saved as this report's
					// default, and the print is tried once more; a second failure leaves print
					// null, so nothing is printed.
					printer = SaySWTMessage.getDefaultPrinter(getReportNameforPrinterList(reportNameSimple));
					saveReportDefaultPrinter(getReportNameforPrinterList(reportNameSimple), printer);
					try {
						print = new PrintPdf(new File(getReportUniquePdfName()), printer, getReportUniquePdfName(), getNombreDeCopies());
					} catch (Exception e2) {
						print = null;
					}
				}
				if (print != null) print.print();
			} else {
				// The tag prefixes "PRINTPDF : ", "HTML : " and "PDF : " are stripped by their
				// length to recover the path.
				toDo = generate();
				System.out.println("toDo = "+toDo+ " // printer = "+printer);
				if (toDo.length() > 0) {
					// A "PRINTPDF" tag also reaches the PDF branch below, since it fails the
					// "PRINTED" and "HTML" tests. There it is shown when showPdfFile is set and
					// sent to this PrintPdf otherwise.
					if (toDo.startsWith("PRINTPDF")) {
						pdfFileName = toDo.substring("PRINTPDF : ".length());
						saveReportDefaultPrinter(getReportNameforPrinterList(reportNameSimple), printer);
						print = new PrintPdf(new File(pdfFileName), printer, pdfFileName, getNombreDeCopies());
					}
					if (toDo.startsWith("PRINTED")) {
						saveReportDefaultPrinter(getReportNameforPrinterList(reportNameSimple), printer);
					}
					else if (toDo.startsWith("HTML")) {
						pdfFileName = toDo.substring("HTML : ".length());
					}
					else if (toDo.startsWith("PDF") || toDo.startsWith("PRINTPDF")) {
						if (toDo.startsWith("PDF")) pdfFileName = toDo.substring("PDF : ".length());
						else pdfFileName = toDo.substring("PRINTPDF : ".length());
						if (showPdfFile) {
							if (getUseInternalPdfViewer() != 0) {
								if (ControlsPlugin.ON_WIN && getUseInternalPdfViewer() == 2) {
									// SumatraPDF.exe is looked for in ReportPlugin's location; if
									// it is absent, Program.launch opens the file with the system
									// handler.
									String pdfReader = ReportPlugin.getLocation() + "SumatraPDF.exe";
									if (new File(pdfReader).exists()) {
										Runtime.getRuntime().exec(new String[]{pdfReader,"-esc-to-exit",pdfFileName});
									}
									else {
										Program.launch(pdfFileName);
									}
								}
								else {
									final String pdfFileNameFinal = pdfFileName;
									// ViewPdfWindow is opened through Display.asyncExec on the SWT
									// UI thread, so startGeneration returns without waiting for
									// it.
									Display.getDefault().asyncExec(new Runnable() {
										@Override
										public void run() {
											ViewPdfWindow view = new ViewPdfWindow(LibPlugin.getDefault().getShell(), new File(pdfFileNameFinal));
											view.open();
										}
									});									
								}
							} else {
								Program.launch(pdfFileName);
							}
						} else {
							if (print != null){
								try {
									print.print();
								} catch (PrinterException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {LibPlugin.log("erreur", e);}
		return pdfFileName;
	}

	/**
	 * Lists printer names. On Mac or Linux with the useLprMac preference, it parses "lpstat -p"
	 * output; otherwise it returns the names of the Java print services.
	 */
	public static List<String> getPrinters() {
		List<String> printers = new ArrayList<String>();
		if (LibPlugin.ON_MAC_OR_LINUX && store.getBoolean("useLprMac")) {
			try {
				final Process process = Runtime.getRuntime().exec(new String[] {"lpstat", "-p"});
				// The error stream is drained on its own thread so that lpstat cannot block on a
				// full pipe while stdout is being read.
				new Thread() {
					@Override
					public void run() {
						try {
							InputStream errorStream = process.getErrorStream();
							while (errorStream.read() != -1);
							errorStream.close();
						} catch (IOException e) {
							LibPlugin.log("Erreur", e);
						}
					}
				}.start();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		        	String printer = "imprimante ";
		        	String endString = "NILNILNIL";
		        	String isIdle = " ne fait rien";
		        	String isPrinting = " est en train";
		        	// Lines are matched in English or French: "printer Office is idle." gives
		        	// "Office", the text between "printer " and " is idle", and "imprimante Bureau
		        	// ne fait rien" gives "Bureau". A line with neither ending keeps the
		        	// "NILNILNIL" marker, so substringBetween finds no name and the line is
		        	// skipped, as are names beginning with "_".
		        	if (line.indexOf("printer") != -1) {
		        		printer = "printer ";
		        		isIdle = " is idle";
		        		isPrinting = " now printing";
		        	}
		        	if (line.indexOf(isIdle) != -1) endString = isIdle;
		        	else if (line.indexOf(isPrinting) != -1) endString = isPrinting;
					String printerName = StringUtils.substringBetween(line, printer, endString);
					if (printerName != null && printerName.length() > 0 && !printerName.startsWith("_"))
						printers.add(printerName);
		        }
		        reader.close();
			} catch (IOException e) {
				LibPlugin.log("Erreur", e);
			}
		}
		else {
			PrintService[] services = PrinterJob.lookupPrintServices();
			if (services != null) {
				for (PrintService service : services) {
					printers.add(service.getName());
				}
			}
		}
		return printers;
	}
	
	/**
	 * Prints files with lpr on Mac or Linux and does nothing on other systems. On Mac, a shell
	 * command line with the quoted printer and path is run through AppleScript.doShell, without
	 * the orientation option. On Linux, lpr is started with an argument array, so no quoting is
	 * involved.
	 */
	public static void printFiles(List<String> path, String printerName, int nbCopies, boolean isLandscape) {
		if (LibPlugin.ON_MAC_OR_LINUX) {
			String printerCmd = " ";
			String script = "";
			if (printerName != null && printerName.length() > 0) printerCmd = " -P " + shellQuote(printerName) + " ";
			String orientation = isLandscape?"landscape":"portrait";
			for(String docToPrint : path) {
				if(LibPlugin.ON_MAC) {
					script = "lpr" + printerCmd + "-# " + nbCopies + " " + shellQuote(docToPrint);
					System.out.println("Lancement de : " + script);
					AppleScript.doShell(script);
				}
				else if(LibPlugin.ON_LINUX) {
					try {Runtime.getRuntime().exec(new String[] {"lpr", "-P", printerName, "-o", orientation,"-#", nbCopies + "", docToPrint});} catch (IOException e) {LibPlugin.log("Erreur", e);}
				}
			}
		}
	}

	/**
	 * Wraps the value in single quotes and replaces each embedded quote with '\'' (close, escaped
	 * quote, reopen), so O'Brien becomes 'O'\''Brien' and the shell sees one word.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Walks sub-reports depth first and puts a data source for each one into the flat parameters
	 * map under its reportName. A sub-report is added if it has rows or if any of its descendants
	 * was added, and sub-reports with the same name overwrite each other. Returns true if any
	 * direct sub-report was added.
	 */
	private boolean recursiveParamaterAddition(Report report, Map parameters) {
		boolean paramaterAdded = false;
		for (int i = 0; i < report.lstSubReport.size(); i++) {
			if (recursiveParamaterAddition(report.lstSubReport.get(i), parameters) || report.lstSubReport.get(i).lines.size() > 0) {
				parameters.put(report.lstSubReport.get(i).reportName, new HibernateQueryResultDataSource(report.lstSubReport.get(i).lines, report.lstSubReport.get(i).columns));
				paramaterAdded = true;
			}
		}
		return paramaterAdded;
	}

	/**
	 * Strips everything through the last "/" and through the last separator, then cuts at
	 * ".jasper", so "ABSOLUTE:/a/dossier_report/ord.jasper" gives "ord".
	 */
	private String getSimpleReportName(String r) {
		if (r.indexOf("/")>-1) r = r.substring(r.lastIndexOf("/")+1);
		if (r.indexOf(sep)>-1) r = r.substring(r.lastIndexOf(sep)+1);
		if (r.indexOf(".jasper")>-1) r = StringUtils.left(r, r.indexOf(".jasper"));
		return r;
	}
	
	/**
	 * Produces the output for the current format and returns a tag naming what happened: "PRINTPDF
	 * : path", "PRINTED : ...", "PDF : path", "HTML : path", "NOTPRINTED", or "Error" when no
	 * branch produced output.
	 */
	private String generate() throws Exception {
		String ret = "Error";
		
		String reportPath = "";
		// HTML text takes precedence over any report name; with FORMAT_HTML nothing is produced
		// here and "Error" is returned.
		if (htmlString != null && htmlString.length()>0) {
			if (format == FORMAT_PRINT) {
				// With the useLprMac preference on Mac or Linux, the HTML is turned into a PDF for
				// lpr. Elsewhere it is rendered by Swing's HTML kit and printed directly, scaled
				// to the page width.
				if (LibPlugin.ON_MAC_OR_LINUX && store.getBoolean("useLprMac")) {
					// Deleting first means the existence check below passes only for a freshly
					// written PDF.
					LibPlugin.deleteFile(getReportUniquePdfName(), 0);
					ReportPlugin.getDefault().doHtml2Pdf(htmlString, getReportUniquePdfName(), null);
					if (new File(getReportUniquePdfName()).exists())
						ret = "PRINTPDF : "+getReportUniquePdfName();
				}
				else {
					try {
						HTMLDocument doc  =  new  HTMLDocument();
						HTMLEditorKit editor  =  new  HTMLEditorKit();
						editor.insertHTML(doc,  0, htmlString, 0, 0, null);
						DocumentRenderer renderer  =  new  DocumentRenderer();
						renderer.setScaleWidthToFit(true);
						renderer.print(doc, printer, false);
						ret = "PRINTED : "+getReportUniquePdfName();
					} catch (Exception e) {
						LibPlugin.log("generate, from html to print", e);
					}
				}
			}
			else if (format == FORMAT_PDF) {
				LibPlugin.deleteFile(getReportUniquePdfName(), 0);
				ReportPlugin.getDefault().doHtml2Pdf(htmlString, getReportUniquePdfName(), null);
				if (new File(getReportUniquePdfName()).exists())
					ret = "PDF : "+getReportUniquePdfName();
			}
		} else {
			// A copy, so that the field keeps the full name for the next call.
			String reportName = this.reportName;
			if (reportName.startsWith("ABSOLUTE:")) {
				reportPath = reportName.substring("ABSOLUTE:".length());
				reportName = getSimpleReportName(reportName);
			}
			else if (reportName.indexOf("/")>-1) {
				reportPath = location + "report/"+reportName + ".jasper";
				reportName = reportName.substring(reportName.indexOf("/")+1);
			}
			else reportPath = location + "report/"+reportName + ".jasper";

			// When there is no compiled file, the .jrxml beside it is compiled into a temporary
			// .jasper under MEDOFFICE_HOME.
			if (!new File(reportPath).exists()) {
				String jrxmlFile = reportPath.replaceAll(".jasper", ".jrxml");
				String jrxmlText = LibPlugin.fileToStr(jrxmlFile, "UTF8");
				reportPath = compileReport(jrxmlText);
			}

			JasperReport report = (JasperReport) JRLoader.loadObject(new File(reportPath));
			HibernateQueryResultDataSource dataSource = new HibernateQueryResultDataSource(lines, columns);
			Map<Object, Object> parameters = new HashMap<Object, Object>();
			// Sub-report designs can use this parameter to find their own .jasper files.
			parameters.put("location", this.location + "report/");
				
			recursiveParamaterAddition(this, parameters);
			
			// Enlarges only the text fields of the detail bands, and only in the loaded report
			// object, not on disk.
			if (format == FORMAT_HTML && getIncreaseFontSizeHtml() != 0) {
				for (JRBand band : report.getDetailSection().getBands()) {
					for (Object element : band.getElements()) {
						if (element instanceof JRBaseTextField) {
							JRBaseTextField textField = (JRBaseTextField) element;
							textField.setFontSize(textField.getFontSize()+getIncreaseFontSizeHtml());
						}
					}
				}
			}
			
			// Filled pages are paged out to a swap file under MEDOFFICE_HOME/jrswap, in 4096-byte
			// blocks, once more than maxSize virtualizable objects are held in memory. The true
			// argument makes the virtualizer own the swap file, and cleanup in the finally block
			// releases it even when filling fails.
			String jrswapFilePath = LibPlugin.MEDOFFICE_HOME + "jrswap";
			if (!new File(jrswapFilePath).exists())
				new File(jrswapFilePath).mkdir();
			int blockSize = 4096;
			int minGrowSize = 4096;
			int maxSize = 40960;
			JRSwapFile file = new JRSwapFile(jrswapFilePath, blockSize, minGrowSize);
			JRSwapFileVirtualizer virtualizer = new JRSwapFileVirtualizer(maxSize, file, true);
			parameters.put("REPORT_VIRTUALIZER", virtualizer);
			try {
				JasperPrint reportFile = JasperFillManager.fillReport(report, parameters, dataSource);
				// The output name is reportUniquePdfName, or MEDOFFICE_HOME plus the simple report
				// name, followed by the current milliseconds and ".pdf"; for "ord" at 123 ms this
				// is MEDOFFICE_HOME + "ord123.pdf".
				long timeOfDay = Calendar.getInstance().getTimeInMillis();
				String uniquePdfName = getReportUniquePdfName();
				if (getReportUniquePdfName()==null) uniquePdfName = LibPlugin.MEDOFFICE_HOME + reportName;
				uniquePdfName+= timeOfDay+".pdf";
			
				if (format == FORMAT_PRINT) {
					// An empty fill prints nothing and yields "NOTPRINTED".
					if (reportFile.getPages().size() > 0) {
						if (LibPlugin.ON_MAC_OR_LINUX && store.getBoolean("useLprMac")) {
							try {
								JasperExportManager.exportReportToPdfFile(reportFile, uniquePdfName);
							} catch (JRException e) {
								LibPlugin.log("generate ", e);
							}
							ret = "PRINTPDF : "+uniquePdfName;
						}
						else {
							// Prints every page with the chosen printer and copy count; the tag
							// carries the static printerUsed set through setPrinterUsed, not
							// this.printer.
							JRPrinterAWT.printPages(reportFile, 0, reportFile.getPages().size() - 1, printer == null, printer, getNombreDeCopies());				
							ret = "PRINTED : "+printerUsed;
						}
					} else {
						ret = "NOTPRINTED";
					}
				} else if (format == FORMAT_PDF) {
					try {
						JasperExportManager.exportReportToPdfFile(reportFile, uniquePdfName);
						ret = "PDF : "+uniquePdfName;
					} catch (JRException e) {
						LibPlugin.log("generate, ", e);
					}
				} else if (format == FORMAT_HTML) {
			        // The HTML goes to a fixed name under ~/.medoffice, so each run of the same
			        // report overwrites the previous file.
			        JasperExportManager.exportReportToHtmlFile(reportFile, System.getProperty("user.home") + "/.medoffice/" + reportName + ".html");
					ret = "HTML : "+System.getProperty("user.home")+"/.medoffice/" + reportName + ".html";
				}
	
			} finally {
				virtualizer.cleanup();
			}
		}
		return ret;
	}

	public static void setPrinterUsed(String name) {
		printerUsed = name;
	}

	public void setPrinter(String printer) {
		this.printer = printer;
	}

	public void setUseDefaultPrinter(boolean useDefaultPrinter) {
		this.useDefaultPrinter = useDefaultPrinter;
	}

	/**
	 * Returns this report's saved printer, or null when none is saved or the list file is absent.
	 * The file is read only on the first call per instance, and printersList is reused after that.
	 */
	private String loadReportDefaultPrinter(String reportName) {
		String printer = null;
		if (printersList == null) {
			try {
				 String printersListPath = printerFilePath();
		      	if (new File(printersListPath).exists()) {
		      		printersList = new Properties();
		      		FileInputStream in = new FileInputStream(printersListPath);
		      		printersList.load(in);
		      		in.close();
		      	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// When the file is absent, an empty list is kept, so later lookups also return null
		// without rereading the file.
		if (printersList == null) printersList = new Properties();
		else printer	=	(String)printersList.get(reportName.toLowerCase()+":"+System.getenv("clientname"));
		return printer;
	}

	/**
	 * Stores the printer under the same key that loadReportDefaultPrinter reads and rewrites the
	 * whole list file. An empty or null name, a null printer and the text "null" are ignored, and
	 * I/O errors are only printed.
	 */
	private void saveReportDefaultPrinter(String reportName, String thePrinter) {
		System.out.println("Ds Report.saveReportDefaultPrinter:"+reportName+" -> "+thePrinter);
		if (reportName != null && reportName.length() > 0 && thePrinter != null && !thePrinter.equals("null")) {
			try {
				String printersListPath = printerFilePath();
				// Loading the existing file first keeps other reports' entries when the list is
				// rewritten.
				if (printersList == null) {
					printersList = new Properties();
					if (new File(printersListPath).exists()) {
						FileInputStream in = new FileInputStream(printersListPath);
						printersList.load(in);
						in.close();
					}
				}
				printersList.put(reportName.toLowerCase()+":"+System.getenv("clientname"), thePrinter);
				FileOutputStream out = new FileOutputStream(printersListPath);
				printersList.store(out, "");
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One list file in the user's home holds the printers of all reports; entries are told apart
	 * by report name and client name.
	 */
	private String printerFilePath() {
		return System.getProperty("user.home") + "/.medoffice/default_printers.list";
	}

	public int getNombreDeCopies() {
		return nombreDeCopies;
	}

	public void setNombreDeCopies(int nombreDeCopies) {
		this.nombreDeCopies = nombreDeCopies;
	}

	public String getReportUniquePdfName() {
		return reportUniquePdfName;
	}

	/**
	 * When set, this path receives PDFs converted from HTML, serves as the base of filled PDF
	 * names, and is the file printed by FORMAT_PDF_DIRECT.
	 */
	public void setReportUniquePdfName(String reportUniquePdfName) {
		this.reportUniquePdfName = reportUniquePdfName;
	}

	public boolean isShowPdfFile() {
		return showPdfFile;
	}

	public void setShowPdfFile(boolean showPdfFile) {
		this.showPdfFile = showPdfFile;
	}

	public int getUseInternalPdfViewer() {
		return useInternalPdfViewer;
	}

	public void setUseInternalPdfViewer(int useInternalPdfViewer) {
		this.useInternalPdfViewer = useInternalPdfViewer;
	}

	public int getIncreaseFontSizeHtml() {
		return increaseFontSizeHtml;
	}

	public void setIncreaseFontSizeHtml(int increaseFontSizeHtml) {
		this.increaseFontSizeHtml = increaseFontSizeHtml;
	}

	/**
	 * A name set here replaces the report's own name as the key for saving and loading its
	 * printer.
	 */
	public String getReportNameforPrinterList(String name) {
		if (reportNameforPrinterList == null)
			return name;
		return reportNameforPrinterList;
	}

	public void setReportNameforPrinterList(String reportNameforPrinterList) {
		this.reportNameforPrinterList = reportNameforPrinterList;
	}

	/**
	 * Returns the live list, so changes made by the caller affect the next generation.
	 */
	public List<String[]> getLines() {
		return lines;
	}
}
