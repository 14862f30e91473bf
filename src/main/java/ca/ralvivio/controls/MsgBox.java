/*
 * A JFace dialog built from fields set beforehand: configureShell sets the title, and
 * createDialogArea lays out, on a two-column grid, an optional system image, an optional wrapping
 * message and whatever createPersonnalArea returns. Buttons get ids 0 to n-1 in label order.
 * Pressing one calls btnPressed while the widgets still exist, stores the id as the return code
 * and closes, so subclasses read their widgets' state in btnPressed.
 */
package ca.ralvivio.controls;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Boite de message: un titre, une image, un message, une partie personnelle et des boutons
 * numérotés à partir de 0. open() rend le numéro du bouton pressé.
 */
public class MsgBox extends Dialog {
	private String title;
	private String message;
	private String[] buttonLabels;
	/** Image système SWT.ICON_*, 0 pour aucune. */
	private int imageType = SWT.ICON_INFORMATION;

	public MsgBox() {
		this(null, null, null, null);
	}

	public MsgBox(Shell parent, String title, String message, String[] buttonLabels) {
		super(parent);
		this.title = title;
		this.message = message;
		this.buttonLabels = buttonLabels;
	}

	public void setButtonLabels(String[] buttonLabels) {
		this.buttonLabels = buttonLabels;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		if (imageType != 0) {
			Label image = new Label(area, SWT.NONE);
			image.setImage(area.getDisplay().getSystemImage(imageType));
		}
		if (message != null) {
			Label text = new Label(area, SWT.WRAP);
			text.setText(message);
			// Without an image the message spans both columns; imageType 0 gives a span of 2.
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, imageType != 0 ? 1 : 2, 1));
		}
		Control personnal = createPersonnalArea(area);
		// The personal area takes its own row across both columns and gets any extra space.
		if (personnal != null) personnal.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		return area;
	}

	/**
	 * Permet d'insérer une partie personnelle sous le message; aucune par défaut.
	 */
	protected Control createPersonnalArea(Composite parent) {
		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (buttonLabels != null) {
			for (int i = 0; i < buttonLabels.length; i++) {
				// Button 0 is made the shell's default button, which Enter presses.
				createButton(parent, i, buttonLabels[i], i == 0);
			}
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		btnPressed(buttonId);
		// open() returns this id, so the caller gets 0 for the first label rather than the OK or
		// Cancel codes.
		setReturnCode(buttonId);
		close();
	}

	/**
	 * Appelé avec le numéro du bouton pressé, avant la fermeture.
	 */
	protected void btnPressed(int btnId) {
	}
}
