/*
 * Runs a start-up sequence in order: a directory migration check whose failure callback reports
 * the problem and exits with status 1, then prints the execution mode and each resolved directory
 * and file, then prints the launch-version facts. It finishes by recording the current version's
 * short-long form as the last launched version.
 */
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.LastLaunchedVersionInfo;
import com.solrevex.tools.PlatformUtilities;

/**
 * Plays the start-up that the studio program runs with this library: the directory migration, the
 * directories it then uses and the last launched version. Run it as the README says.
 */
public class StartupExample {

	public static void main(String[] args) {
		// This check runs before any directory is resolved. A null exception selects the "another
		// migration is ongoing" message. A window, when one is passed, is disposed before the
		// exit.
		DirectoryService.checkForMigrations((window, e) -> {
			System.err.println(e == null ? "Another directory migration is ongoing, quitting."
					: "The directory migration failed, quitting: " + e);
			if (window != null) {
				window.dispose();
			}
			System.exit(1);
		});

		// With no arguments the extension workspace is looked up for "example-extension".
		// Otherwise the first argument is used and any others are ignored.
		String extensionId = args.length > 0 ? args[0] : "example-extension";
		System.out.println("Execution mode:      " + PlatformUtilities.getExecutionMode());
		System.out.println("Working directory:   " + DirectoryService.resolveWorkingDir());
		System.out.println("Cacerts:             " + DirectoryService.getCacertsDir());
		System.out.println("Extensions:          " + DirectoryService.getExtensionsDir());
		System.out.println("Licenses:            " + DirectoryService.getLicensesDir());
		System.out.println("Altair licensing:    " + DirectoryService.getAltairLicensingDir());
		System.out.println("Managed:             " + DirectoryService.getManagedDir());
		System.out.println("Repositories:        " + DirectoryService.getRepositoriesDir());
		System.out.println("Shared data:         " + DirectoryService.getSharedDataDir());
		System.out.println("Settings file:       " + DirectoryService.getStudioSettings());
		System.out.println("Log file:            " + DirectoryService.getLogFile());
		System.out.println("Extension workspace: " + DirectoryService.getExtensionWorkspaceDir(extensionId));

		System.out.println("First start:         " + LastLaunchedVersionInfo.isFirstStart());
		System.out.println("Version changed:     " + LastLaunchedVersionInfo.isVersionChanged());
		System.out.println("Last version:        " + LastLaunchedVersionInfo.getLastLaunchedVersion());
		System.out.println("Current version:     " + LastLaunchedVersionInfo.getCurrentVersion());
		// The version is recorded only after the first-start, version-changed and last-version
		// values above have been read and printed.
		LastLaunchedVersionInfo.writeLastLaunchedVersionNumber(LastLaunchedVersionInfo.getCurrentVersion().getShortLongVersion());
	}
}
