/*
 * Feeds rows of strings to JasperReports. The engine calls next() to advance through the list,
 * then getFieldValue for each field, which finds the field's name in columns by linear search.
 */
package ca.ralvivio.dossier.report;

import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

/**
 * One record a row; a field's value is the cell of the column bearing the field's name, null
 * where the row is shorter.
 */
public class HibernateQueryResultDataSource implements JRDataSource {
	private final Iterator<String[]> rows;
	private final String[] columns;
	private String[] row;

	public HibernateQueryResultDataSource(List<String[]> lines, String[] columns) {
		this.rows = lines.iterator();
		this.columns = columns;
	}

	public boolean next() {
		if (!rows.hasNext()) return false;
		row = rows.next();
		return true;
	}

	public Object getFieldValue(JRField field) {
		for (int i = 0; i < columns.length; i++) {
			// A name absent from columns also gives null; with duplicate column names the first
			// one wins.
			if (columns[i].equals(field.getName())) return i < row.length ? row[i] : null;
		}
		return null;
	}
}
