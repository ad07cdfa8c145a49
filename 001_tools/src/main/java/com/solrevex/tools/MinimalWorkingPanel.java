package com.solrevex.tools;

import java.awt.Image;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A {@link JFrame} to display a minimal progress bar and some text while the directory migration is running.
 *
 */
class MinimalWorkingPanel extends JFrame {

	/**
	 * Sizes of the optional frame icons. Missing resources are filtered out, and if none are found
	 * the default icon stays.
	 */
	private static final List<String> FRAME_ICON_SIZES = List.of("16", "24", "32", "48", "64", "128");


	/**
	 * Displays a working panel with the given title and description
	 *
	 * @param title
	 * 		the title of the frame
	 * @param description
	 * 		the descriptions of the indeterminate progress bar
	 */
	public MinimalWorkingPanel(String title, String... description) {
		// Runs before any component is built, because Swing components take their UI delegate from
		// the look and feel current at creation.
		configureUI();

		JPanel panel = new JPanel();

		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JTextArea descriptionTextArea = new JTextArea(String.join("\n", description));
		descriptionTextArea.setEditable(false);
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setWrapStyleWord(true);
		// Makes the read-only text blend into the panel so it looks like a label.
		descriptionTextArea.setBackground(panel.getBackground());

		int spacing = 5;
		panel.setBorder(BorderFactory.createEmptyBorder(spacing, spacing, spacing, spacing));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(descriptionTextArea);
		panel.add(Box.createVerticalStrut(spacing));
		panel.add(progressBar);

		List<Image> icons = FRAME_ICON_SIZES.stream()
				.map(size -> getClass().getResource("/com/solrevex/resources/solrevex_frame_icon_" + size + ".png"))
				.filter(Objects::nonNull)
				.map(ImageIcon::new)
				.map(ImageIcon::getImage)
				.collect(Collectors.toList());
		if (!icons.isEmpty()) {
			setIconImages(icons);
		}
		setTitle(title);
		add(panel);
		// The user cannot close the window while migrating; only dispose by the caller removes it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(400, 150);
		setLocationRelativeTo(null);
		// Shown from the constructor, so callers must dispose it when done.
		this.setVisible(true);
	}

	private static void configureUI() {
		// Opt-in: a missing property parses as false. If setting Metal fails, the current look and
		// feel is kept.
		if (Boolean.parseBoolean(System.getProperty(DirectoryService.PROPERTY_CONFIGURE_PRE_LAUNCH_MIGRATION_UI))) {
			try {
				UIManager.setLookAndFeel(new MetalLookAndFeel());
			} catch (Exception e) {
				// noop
			}
		}
	}
}
