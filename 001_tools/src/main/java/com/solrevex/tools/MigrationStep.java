package com.solrevex.tools;

import java.util.Objects;
import java.util.logging.Level;

/**
 * Encapsulates a step that we want to run during directory migration
 *
 */
class MigrationStep {

	private final String name;
	/**
	 * When true, the step runs only during a base migration.
	 */
	private final boolean baseMigration;
	private final Runnable runnable;

	public MigrationStep(String name, boolean baseMigration, Runnable runnable) {
		this.name = Objects.requireNonNull(name);
		this.baseMigration = baseMigration;
		this.runnable = Objects.requireNonNull(runnable);
	}

	public boolean isBaseMigration() {
		return baseMigration;
	}

	/**
	 * Runs the step and doesn't fail on errors.
	 */
	void runSafe() {
		try {
			runnable.run();
			LogService.getRoot()
					.log(Level.INFO, () -> String.format("Executed directory service migration step '%s' successfully!", name));
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, e, () -> String.format("Directory service migration failed for step %s", name));
		}
	}
}
