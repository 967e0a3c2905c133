/*
 * Builds an Access database for export. It copies a bundled template over the target, adds one
 * table row per input row with its media attachments, then reopens the file to check the row
 * count. The labels array drives the layout: labels[0] names the table, and from index 4 every
 * third entry is a field key followed by its column name. Fields are put in the table's column
 * order, checked against the schema and converted per field before insertion. The context class
 * loader is swapped for the whole Jackcess session and restored afterwards.
 */
package com.welrenix.starhand;

import android.content.Context;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.complex.ComplexValueForeignKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class AccessExport {
	@FunctionalInterface
	interface Media {
		/**
		 * Returns attachment bytes for one inspection id, field key and file name; a null result
		 * leaves that attachment cell empty.
		 */
		byte[] read(long inspection, String field, String file) throws IOException;
	}
	private static boolean attachment(String field)
	{
		// Only decay_diagram and image_1 to image_3 become attachment columns; every other field
		// is MEMO text, or a LONG number for EDM.
		return "decay_diagram".equals(field) || field.matches("image_[123]");
	}
	static void write(Context context, File target, String[] labels, String[][] rows, Media media) throws IOException
	{
		try (InputStream source = context.getAssets().open("access-export-template.accdb")) {
			Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("com.healthmarketscience.jackcess.brokenNio", "true");
		// Jackcess loads its helpers through the context class loader.
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(Database.class.getClassLoader());
		try {
			try (Database database = new DatabaseBuilder(target).setAutoSync(false).open()) {
				database.setEvaluateExpressions(false);
				Table table = database.getTable(labels[0]);
				// Plain fields first, attachment fields after them.
				List<Integer> targets = new ArrayList<>();
				// With labels of length 10 the loop visits 4 and 7, so the lists hold label
				// indexes, not column positions.
				for (int i = 4; i < labels.length; i += 3) {
					if (!attachment(labels[i]))
						targets.add(i);
				}
				for (int i = 4; i < labels.length; i += 3) {
					if (attachment(labels[i]))
						targets.add(i);
				}
				// Missing plain columns are created here, but attachment columns never are, so the
				// template must already contain them.
				if (table != null) {
					for (int i : targets) {
						String name = labels[i + 1];
						if (!attachment(labels[i]) && table.getColumns().stream().noneMatch(column -> column.getName().equals(name)))
							new ColumnBuilder(name,
									"EDM".equals(labels[i]) ? DataType.LONG : DataType.MEMO).addToTable(table);
					}
					// Follow the table's own column order when every field is present.
					List<Integer> ordered = new ArrayList<>();
					for (Column column : table.getColumns())
						for (int i : targets)
							if (column.getName().equals(labels[i + 1]))
								ordered.add(i);
					// If any field lacks a column, the plain-then-attachment order is kept and
					// checkSchema rejects the layout.
					if (ordered.size() == targets.size())
						targets = ordered;
				}
				// After this check, targets lists one field per table column in column order, so
				// values and stored share indexes.
				checkSchema(table, targets, labels);
				for (String[] row : rows) {
					Object[] values = new Object[targets.size()];
					for (int column = 0; column < values.length; column++) {
						int labelIndex = targets.get(column);
						// The field at label index i reads row[(i - 4) / 3 + 2], so label 4 reads
						// row[2] and label 7 reads row[3]; row[0] and row[1] hold the inspection
						// id and file name.
						String text = row[(labelIndex - 4) / 3 + 2];
						// Attachment columns get a placeholder; their files are added after the row exists.
						values[column] = attachment(labels[labelIndex]) ? Column.AUTO_NUMBER
								: text.isEmpty() ? null
										: "EDM".equals(labels[labelIndex])
												? Integer.valueOf(text)
												: text;
					}
					// The returned array holds, in each attachment column, the complex-value key
					// used below to attach files.
					Object[] stored = table.addRow(values);
					for (int i = 0; i < targets.size(); i++) {
						String field = labels[targets.get(i)];
						if (attachment(field)) {
							byte[] bytes = media.read(Long.parseLong(row[0]), field, row[1]);
							if (bytes != null) {
								boolean raster = "decay_diagram".equals(field);
								// decay_diagram is always bmp; other images are png when longer
								// than one byte and starting with -119, otherwise jpg.
								String extension = raster ? "bmp"
										: bytes.length > 1 && bytes[0] == -119 ? "png" : "jpg";
								((ComplexValueForeignKey) stored[i]).addAttachment(null,
										field + "." + extension, extension, bytes, (Date) null, null);
							}
						}
					}
					// Checked after every row, so the export stops once the file reaches
					// 2,000,000,000 bytes.
					if (target.length() >= 2_000_000_000L)
						throw new IOException("Access export exceeds its file size limit.");
				}
				database.flush();
			}
			// The count must equal rows.length exactly, so rows already in the template table
			// would also fail verification.
			try (Database verified = new DatabaseBuilder(target).setReadOnly(true).open()) {
				if (verified.getTable(labels[0]).getRowCount() != rows.length)
					throw new IOException("Access export verification failed.");
			}
		} finally {
			thread.setContextClassLoader(loader);
		}
	}
	private static void checkSchema(Table table, List<Integer> targets, String[] labels) throws IOException
	{
		// Position i of the table must carry the name and type expected for targets[i], and the
		// column count must match.
		if (table == null || table.getColumnCount() != targets.size())
			throw new IOException(
					"Android Access export requires the standard Inspections table and column layout.");
		for (int i = 0; i < targets.size(); i++) {
			int labelIndex = targets.get(i);
			Column column = table.getColumns().get(i);
			DataType type = attachment(labels[labelIndex]) ? DataType.COMPLEX_TYPE
					: "EDM".equals(labels[labelIndex]) ? DataType.LONG : DataType.MEMO;
			if (!column.getName().equals(labels[labelIndex + 1]) || column.getType() != type)
				throw new IOException(
						"Android Access export requires the standard Inspections table and column layout.");
		}
	}
}
