package com.solrevex.tools;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.settings.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * This class is responsible for the correct access to directories for any Studio installations. It
 * takes care of directory migrations when updating Studio across different versions and ensures
 * correct working directories for local and server execution modes. It initializes the file
 * structure and must be called before any reading/writing operations. All file/directory-related
 * properties or other system settings need to be resolved through this service.
 * <p>
 * AI Studio is designed to detect missing installation directories without manual intervention,
 * and will automatically create necessary folders. To automate functionality and avoid
 * <i>NullPointerExeptions</i> on unexpected working directories, operations on paths are
 * encapsulated to provide simple access for other components. The method {@link #checkForMigrations(QuitRunnable)}
 * must be called once at startup to ensure that installation and working directories are
 * intact.
 */
public enum DirectoryService {
    /**
     * Enum without constants, so the type cannot be instantiated and serves only as a holder for
     * static members.
     */
    ;

    public static final String PROPERTY_CONFIGURE_PRE_LAUNCH_MIGRATION_UI = "altair.pre_launch_migration.configure_ui";

    private static final String INTERNAL_CACHE = "internal cache";
    private static final String EXTENSIONS = "extensions";
    private static final String EXTENSIONS_WORKSPACE = "workspace";
    private static final String DOT_SOLREVEX = ".SolreVex";
    private static final String ALTAIR_LICENSING = ".altair_licensing";
    private static final String CACERTS = "cacerts";
    private static final String LICENSES = "licenses";
    private static final String MANAGED = "managed";
    private static final String REPOSITORIES = "repositories";
    private static final String SHARED_DATA = "shared data";

    private static final VersionNumber CURRENT_VERSION = new VersionNumber(PlatformUtilities.getDisplayReleaseVersion());
    private static final String BASE_STUDIO_USER_DIR = ".AltairSolreVex/AI Studio";
    private static final String SHARED_STUDIO_USER_DIR = "shared";
    public static final String AUTOSAVE = "autosave";
    public static final String BUILDINGBLOCKS = "buildingblocks";
    public static final String ENCRYPTION = "encryption";
    /**
     * Name of the per-version subdirectory under the base working directory, taken from the
     * running release's version; every versioned path and every migration target uses it.
     */
    private static final String VERSIONED_STUDIO_USER_DIR = CURRENT_VERSION.getShortLongVersion();

    private static final List<String> SHARED_DIRS = List.of(
            ALTAIR_LICENSING,
            CACERTS,
            EXTENSIONS,
            LICENSES,
            MANAGED,
            SHARED_DATA);

    public static final String INTERNAL_CACHE_CONNECTION = "connectionFiles";
    public static final String INTERNAL_CACHE_TEMP = "temp";
    public static final String INTERNAL_CACHE_SIGNATURE = "signature";
    public static final String INTERNAL_CACHE_SEARCH = "search";
    public static final String INTERNAL_CACHE_CONTENT_MAPPER = "content mapper";
    /**
     * Version and release platform are part of the name, so a different library version or
     * platform resolves to a separate cache directory instead of reusing an existing one.
     */
    public static final String INTERNAL_CACHE_ALTAIR_LICENSE = "altairLicense" + PlatformUtilities.getAltairLicenseVersion()
            + (PlatformUtilities.getReleasePlatform() != null ? "-" + PlatformUtilities.getReleasePlatform().name() : "");
    public static final String INTERNAL_CACHE_BROWSER = "browser" + PlatformUtilities.getJxVersion()
            + (PlatformUtilities.getReleasePlatform() != null ? "-" + PlatformUtilities.getReleasePlatform().name() : "");
    public static final String INTERNAL_CACHE_KS_ENGINE = "ksEngine" + PlatformUtilities.getKsEngineVersion()
            + (PlatformUtilities.getReleasePlatform() != null ? "-" + PlatformUtilities.getReleasePlatform().name() : "");
    /**
     * A new random suffix is generated on every JVM start, so each running process gets its own
     * name.
     */
    public static final String INTERNAL_CACHE_SEARCH_INSTANCE = "instance_" + UUID.randomUUID();
    public static final String INTERNAL_CACHE_KS_WORKSPACE = "ks-workspace";


    private static final List<String> INTERNAL_CACHE_DIRS = List.of(
            INTERNAL_CACHE_SEARCH,
            INTERNAL_CACHE_CONTENT_MAPPER,
            INTERNAL_CACHE_BROWSER,
            INTERNAL_CACHE_ALTAIR_LICENSE,
            INTERNAL_CACHE_TEMP,
            INTERNAL_CACHE_SIGNATURE,
            INTERNAL_CACHE_KS_WORKSPACE);

    /**
     * EXTENSIONS appears here and in SHARED_DIRS: the shared copy holds extensions, while the
     * versioned copy holds the per-version extension workspaces.
     */
    private static final List<String> WORKING_DIRS = List.of(AUTOSAVE, BUILDINGBLOCKS, ENCRYPTION, EXTENSIONS, INTERNAL_CACHE);


    static final String STUDIO_SETTINGS_FILE_NAME = "ai-studio-settings.properties";
    private static final String LOG_FILE_NAME = "ai-studio.log";
    private static final String LEGACY_LOG_FILE_NAME = "solrevex-studio.log";


    private static final String PROPERTY_SOLREVEX_USER_HOME = "solrevex.user-home";
    private static final String PROPERTY_USER_HOME = "user.home";

    private static boolean initialized = false;
    private static Path baseWorkingDir;


    /**
     * Returns the location of the settings file
     *
     * @return the path to the settings file
     */
    public static Path getStudioSettings() {
        return resolveWorkingDir(getStudioSettingsFileName());
    }

    /**
     * Returns the file name for the settings file which depends on the directory structure in use.
     *
     * @return the file name for the settings file which depends on the directory structure in use
     */
    public static String getStudioSettingsFileName() {
        // Versioned modes (UI, command line) use the new properties file; every other mode keeps
        // the legacy file name.
        return useVersionedDirectoryStructure() ? STUDIO_SETTINGS_FILE_NAME : DirectoryServiceMigrationManager.LEGACY_STUDIO_SETTINGS_FILE_NAME;
    }

    /**
     * Returns the path to the log file both in context of multiversion Studios and for pre Studio
     * 2024.0 instances.
     *
     * @return the path to the log file
     */
    public static Path getLogFile() {
        return resolveWorkingDir(LOG_FILE_NAME);
    }

    /**
     * Returns the absolute path to the log file both in context of multiversion Studios and for
     * pre Studio 2024.0 instances as String.
     *
     * @return absolute path to the log file
     */
    public static String getLogAbsolutePathString() {
        return getLogFile().toAbsolutePath().toString();
    }

    /**
     * Returns the path to the studio library.
     *
     * @param name
     * 		name of the library
     * @return the path to the studio library
     */
    public static Path getLibraryFile(String name) throws IOException {
        return resolveInstallationDir("lib", name);
    }

    /**
     * Returns the installation directory of the application obtained through the {@link
     * System#getProperty(String)}. The property key is {@code "solrevex.home"}.
     *
     * @return the installation directory
     * @throws IOException
     * 		if the property is not set
     */
    public static Path resolveInstallationDir() throws IOException {
        return getInstallationDir();
    }

    /**
     * Returns the path to a {@code resource} in the installation directory. It searches for the
     * installation directory automatically. The path returned may not exist!
     *
     * @param first
     * 		the first path information
     * @param more
     * 		other optional path parts, may be empty
     * @return the path obtained through appending the {@code resources} to the installation
     * 	directory
     * @throws IOException
     * 		if obtaining the installation directory failed
     */
    public static Path resolveInstallationDir(String first, String... more) throws IOException {
        return getInstallationDir().resolve(Path.of(first, more));
    }


    /**
     * Returns the working directory.
     *
     * @return the working directory
     */
    public static Path resolveWorkingDir() {
        return getWorkingDir(true);
    }

    /**
     * Returns the path to a {@code resource} in the working directory. It searches for the
     * working directory automatically. The path returned may not exist!
     *
     * @param first
     * 		the first path information
     * @param more
     * 		other optional path parts, may be empty
     * @return the path obtained through appending the {@code resources} to the working directory
     */
    public static Path resolveWorkingDir(String first, String... more) {
        return getWorkingDir(true).resolve(Path.of(first, more));
    }

    /**
     * Returns the path to the internal cache directory.
     *
     * @return the path to the internal cache directory
     */
    public static Path resolveInternalCacheDir() {
        return resolveWorkingDir(INTERNAL_CACHE);
    }

    /**
     * Returns the path to a {@code resource} in the internal cache directory. The path returned
     * may not exist!
     *
     * @param first
     * 		the first path information
     * @param more
     * 		other optional path parts, may be empty
     * @return the path obtained through appending the {@code resources} to the internal cache
     * 	directory
     */
    public static Path resolveInternalCacheDir(String first, String... more) {
        return resolveInternalCacheDir().resolve(Path.of(first, more));
    }

    /**
     * Returns the cacerts directory.
     *
     * @return the cacerts directory
     */
    public static Path getCacertsDir() {
        return getShared().resolve(CACERTS);
    }

    /**
     * Returns the extensions directory.
     *
     * @return the extensions directory
     */
    public static Path getExtensionsDir() {
        return getShared().resolve(EXTENSIONS);
    }

    /**
     * Returns the extension workspace directory for the given extension id or group.
     *
     * @param extensionId
     * 		the extension id or group
     * @return the extension workspace directory for the given extension id or group
     */
    public static Path getExtensionWorkspaceDir(String extensionId) {
        // The workspace directory is created lazily with createDirectory, which requires its
        // parent; resolveWorkingDir initializes the service first, which creates
        // extensions/workspace.
        Path dir = resolveWorkingDir(EXTENSIONS, EXTENSIONS_WORKSPACE, extensionId);
        if (!Files.exists(dir)) {
            try {
                // A failed creation is only logged, and the path is returned anyway, so callers
                // can receive a directory that does not exist.
                Files.createDirectory(dir);
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, () -> String.format("Unable to create extension workspace directory %s", dir));
            }
        }
        return dir;
    }

    /**
     * Returns the licenses directory.
     *
     * @return the licenses directory
     */
    public static Path getLicensesDir() {
        return getShared().resolve(LICENSES);
    }

    /**
     * Returns the altair licensing directory.
     *
     * @return the altair licensing directory
     */
    public static Path getAltairLicensingDir() {
        return getShared().resolve(ALTAIR_LICENSING);
    }

    /**
     * Returns the licenses directory in the installation.
     *
     * @return the licenses directory
     */
    public static Path getLicensesInstallationDir() throws IOException {
        return resolveInstallationDir(LICENSES);
    }

    /**
     * Returns the managed directory.
     *
     * @return the managed directory
     */
    public static Path getManagedDir() {
        return getShared().resolve(MANAGED);
    }

    /**
     * Returns the repositories directory.
     *
     * @return the repositories directory
     */
    public static Path getRepositoriesDir() {
        return getShared().resolve(REPOSITORIES);
    }

    /**
     * Returns the shared data directory.
     *
     * @return the shared data directory
     */
    public static Path getSharedDataDir() {
        return getShared().resolve(SHARED_DATA);
    }

    /**
     * Returns a fallback directory based on current directory initialization. If neither the new nor the standard SolreVex structure exist,
     * the new structure is preferred.
     *
     * @return the path according to the default structure
     */
    public static Path getFallbackDir() {
        // Order matters: an existing new shared directory wins, then an existing legacy
        // .SolreVex, and only then is the new shared directory created. The user home is the
        // last resort when creation fails.
        Path sharedDir = getShared(false);
        if (Files.exists(sharedDir)) {
            return sharedDir;
        }
        if (Files.exists(getUserHome().resolve(DOT_SOLREVEX))) {
            return getUserHome().resolve(DOT_SOLREVEX);
        }
        try {
            Files.createDirectories(sharedDir);
            return sharedDir;
        } catch (IOException e) {
            return getUserHome();
        }
    }

    /**
     * The setting for the execution working directory is set to the base working directory. The method also adjusts the corresponding property.
     */
    public static void setDefaultExecutionWorkingDirectorySetting() {
        // Uses the computed default (system property or user home), not the current setting, so a
        // custom execution working directory is overwritten.
        setExecutionWorkingDirectorySetting(getBaseWorkingDir());
    }

    /**
     * Only use this method to set the execution working directory non-interactively. This method DOES NOT adjust the current path of the service!
     *
     * @param path
     * 		the new execution working directory
     * @implNote use this method only for setting the execution working directory automatically, not via a UI that may leave this up to the user.
     */
    public static void setExecutionWorkingDirectorySetting(Path path) {
        Settings.setSetting("solrevex.execution.working_directory", path.toString());
        // Forces the next access to re-read the setting and recreate the directory structure under
        // the new location.
        initialized = false;
    }


    /**
     * Only invoke this method <b>once</b> on Studio startup to do a proper migration. It must be ensured that the directory service is not
     * used before this method was called.
     *
     * @param onMigrationFail
     * 		the runnable to handle the migration fail (e.g., a message to the user and exiting Studio
     */
    public static void checkForMigrations(QuitRunnable onMigrationFail) {
        // Only callers holding the internal permission may run a migration.
        SecurityTools.requireInternalPermission();
        LogService.getRoot().log(Level.INFO, "Check for directory migration processes.");
        if (!useVersionedDirectoryStructure()) {
            // server or headless mode should not migrate/use the new directory structure
            LogService.getRoot().log(Level.INFO, "There is no directory migration needed.");
            return;
        }

        // The base directory must be read from the settings before any of the paths below are
        // derived from it.
        setBaseWorkingDir();
        Path dotSolreVex = getUserHome().resolve(DOT_SOLREVEX);
        Path dotAltairSolreVex = getUserHome().resolve(BASE_STUDIO_USER_DIR);

        Path nextLowerVersionDir = getNextLowerVersionedDir(); // can be identical to the current base working dir in case no such version exists

        // True only when a version directory lower than the current one exists under the base;
        // otherwise getNextLowerVersionedDir returns the base itself.
        boolean versionMigration = !nextLowerVersionDir.equals(baseWorkingDir);

        // True when the base is one of the two default locations, the legacy .SolreVex or the
        // new base, rather than a custom execution working directory.
        boolean useDefault = (FileUtils.hasSubPath(baseWorkingDir, dotSolreVex) && baseWorkingDir.endsWith(DOT_SOLREVEX))
                || (FileUtils.hasSubPath(baseWorkingDir, dotAltairSolreVex) && baseWorkingDir.endsWith(BASE_STUDIO_USER_DIR));

        // Checked before any branch, so no migration starts while one is still marked as ongoing
        // for the legacy, base or source directory.
        failOnOngoingMigration(onMigrationFail, dotSolreVex, baseWorkingDir, nextLowerVersionDir);


        // Branches are tested in order and at most one migration runs. Existing targets (new base,
        // versioned dir, shared dir) rule out each branch, which keeps a restart from migrating
        // twice.
        if (useDefault && Files.exists(dotSolreVex) && !Files.exists(dotAltairSolreVex)) {
            // legacy to new base, ensure moving -> also sets the execution working directory
            // The setting is switched to the new base first, so the migration steps and the lock
            // clean-up resolve the new working directory. This also resets the initialized flag.
            setExecutionWorkingDirectorySetting(dotAltairSolreVex);
            DirectoryServiceMigrationManager.migrate(dotSolreVex, dotAltairSolreVex, true, onMigrationFail);
        } else if (useDefault && Files.exists(dotAltairSolreVex) && !Files.exists(getWorkingDir(false)) && versionMigration) {
            // base new to versioned new
            DirectoryServiceMigrationManager.migrate(nextLowerVersionDir, dotAltairSolreVex.resolve(VERSIONED_STUDIO_USER_DIR), false, onMigrationFail);
        } else if (useDefault && Files.exists(dotAltairSolreVex) && !Files.exists(getWorkingDir(false)) && Files.exists(dotSolreVex)) {
            // from legacy to versioned new, since the base does not contain a version dir or a shared dir
            DirectoryServiceMigrationManager.migrate(dotSolreVex, dotAltairSolreVex.resolve(VERSIONED_STUDIO_USER_DIR), false, onMigrationFail);
        } else if (!useDefault && Files.exists(baseWorkingDir) && !Files.exists(getShared(false))) {
            // legacy to new base in the context of a custom/set EWD, ensure moving
            DirectoryServiceMigrationManager.migrate(baseWorkingDir, baseWorkingDir, true, onMigrationFail);
        } else if (!useDefault && Files.exists(getShared(false)) && !Files.exists(getWorkingDir(false)) && versionMigration) {
            // base new to versioned new in the context of a custom/set EWD
            DirectoryServiceMigrationManager.migrate(nextLowerVersionDir, getWorkingDir(false), false, onMigrationFail);
        } else if (!useDefault && Files.exists(getShared(false)) && !Files.exists(getWorkingDir(false)) && Files.exists(baseWorkingDir.resolve(INTERNAL_CACHE))) {
            // from legacy to versioned new, since the base does not contain a version dir or a shared dir
            DirectoryServiceMigrationManager.migrate(baseWorkingDir, getWorkingDir(false), false, onMigrationFail);
        } else {
            LogService.getRoot().log(Level.INFO, "There is no directory migration needed.");
        }
    }

    /**
     * Converts a legacy flat directory into the base layout: shared dirs go to "shared",
     * everything else goes to the current version's directory.
     */
    static void doBaseMigration(Path currentWorkingDir, Path newWorkingDir) throws IOException {
        // create new structure: newWorkingDir/shared and newWorkingDir/studioVersion
        // copy shared
        // copy other
        // leave out the solrevex-studio log
        Path versioned = createBasicStructure(newWorkingDir);
        Path shared = newWorkingDir.resolve(SHARED_STUDIO_USER_DIR);

        // Repositories are migrated into shared as well, although initialize never creates that
        // directory.
        List<String> sharedDirs = new ArrayList<>(SHARED_DIRS);
        sharedDirs.add(REPOSITORIES);

        LogService.getRoot().log(Level.INFO, () -> "Base migration from a version below 2024.0.0 to version " + versioned.getFileName());

        for (String dir : sharedDirs) {
            moveOrCopyIfExists(currentWorkingDir.resolve(dir), shared.resolve(dir), false, null);
        }

        // the extensions.xml and the extension workspaces belong to the versioned directory
        String XML_NAME = "extensions.xml";
        Path extensionsXml = shared.resolve(MANAGED).resolve(XML_NAME);
        if (Files.exists(extensionsXml)) {
            // Files.move throws if extensions.xml already exists in the versioned directory, which
            // aborts the rest of the base migration.
            Files.move(extensionsXml, versioned.resolve(XML_NAME)); // needs to stay in the same version!
        }
        Path workspace = Path.of(EXTENSIONS, EXTENSIONS_WORKSPACE);
        moveOrCopyIfExists(shared.resolve(workspace), versioned.resolve(workspace), true, null); // needs to stay in the same version!

        // Shared dirs were already copied above, and the target, shared and cache dirs must not be
        // copied into the versioned directory again.
        List<String> exclusions = new ArrayList<>(sharedDirs);
        exclusions.add(versioned.getFileName().toString());
        exclusions.add(SHARED_STUDIO_USER_DIR);
        exclusions.add(INTERNAL_CACHE);
        exclusions.add(LEGACY_LOG_FILE_NAME); // new version of studio writes new instance after migration was started
        copyWithExclusions(currentWorkingDir, versioned, exclusions);

        // INTERNAL_CACHE is excluded above, so the content mapper cache is the only part of it
        // carried over.
        transferContentMapperCache(currentWorkingDir, versioned);
    }

    static void transferVersionedDir(Path from, Path to) throws IOException {
        // The source is either a legacy .SolreVex or the base directory itself, both holding
        // user files next to shared and version directories.
        if (from.endsWith(DOT_SOLREVEX) || from.equals(baseWorkingDir)) {
            // the result from a legacy user home OR base dir directly above a versioned dir
            LogService.getRoot().log(Level.INFO, () -> "Versioned migration from base " + DOT_SOLREVEX + " (below version 2024.0.0) to version " + to.getFileName());
            List<String> exclusions = new ArrayList<>(SHARED_DIRS);
            exclusions.add(REPOSITORIES);
            exclusions.add(SHARED_STUDIO_USER_DIR);
            exclusions.add(INTERNAL_CACHE);

            // Excludes every existing version directory, so older versions are not copied as
            // nested folders into the new one.
            exclusions.addAll(getAllAvailableVersions().stream().map(VersionNumber::getShortLongVersion).toList());

            exclusions.add(VERSIONED_STUDIO_USER_DIR); // new version to copy to
            exclusions.add(LEGACY_LOG_FILE_NAME); // new version of studio just wrote new instance to this file after migration was started
            copyWithExclusions(from, to, exclusions);

            // the extensions.xml could be under legacy .SolreVex/managed (old name)
            String XML_NAME = "extensions.xml";
            Path extensionsXml = from.resolve(MANAGED).resolve(XML_NAME);
            if (Files.exists(extensionsXml)) {
                // Copied rather than moved, so the legacy location stays usable. Files.copy throws
                // if the target file already exists.
                Files.copy(extensionsXml, to.resolve(XML_NAME));
            }
            Path workspace = Path.of(EXTENSIONS, EXTENSIONS_WORKSPACE);
            moveOrCopyIfExists(from.resolve(workspace), to.resolve(workspace), false, null);

        } else {
            // base folder above a versioned structure migrating into a different version
            LogService.getRoot().log(Level.INFO, () -> "Versioned migration from version " + from.getFileName() + " to version " + to.getFileName());

            // copy the versioned dir to the current version, only exclude the studio internal cache folder!
            moveOrCopyIfExists(from, to, false, p -> p.endsWith(Path.of(INTERNAL_CACHE)));
        }

        // the content mapper cache is not copied in any of the above
        transferContentMapperCache(from, to);
    }

    private static void transferContentMapperCache(Path from, Path to) throws IOException {
        Path contentMapperCache = Path.of(INTERNAL_CACHE, INTERNAL_CACHE_CONTENT_MAPPER);
        moveOrCopyIfExists(from.resolve(contentMapperCache), to.resolve(contentMapperCache), false, null);
    }

    private static void failOnOngoingMigration(QuitRunnable onMigrationOngoing, Path... from) {
        for (Path p : from) {
            if (DirectoryServiceMigrationManager.isMigrationOngoing(p)) {
                LogService.getRoot().log(Level.WARNING, "Other migration ongoing. Aborting...");
                // The runnable is expected to end the application. If it returns, the loop goes on
                // and may call it again for another path.
                onMigrationOngoing.run();
            }
        }
    }

    /**
     * Idempotent until the flag is reset by setExecutionWorkingDirectorySetting. Directory
     * creation failures are only logged, and the flag is still set.
     */
    private static synchronized void initialize() {
        if (initialized) {
            return;
        }
        setBaseWorkingDir();

        checkAndCreateDir(baseWorkingDir);

        createSubdirectories(getShared(false), SHARED_DIRS);
        createSubdirectories(getWorkingDir(false), WORKING_DIRS);
        createSubdirectories(getWorkingDir(false).resolve(INTERNAL_CACHE), INTERNAL_CACHE_DIRS);
        checkAndCreateDir(getWorkingDir(false).resolve(Path.of(EXTENSIONS, EXTENSIONS_WORKSPACE)));

        initialized = true;
    }

    private static synchronized void setBaseWorkingDir() {
        String ewdSetting = Settings.getSetting("solrevex.execution.working_directory");
        if (ewdSetting == null || ewdSetting.trim().isEmpty()) {
            // filles for the first startup with the new directory structure
            baseWorkingDir = getBaseWorkingDir();
            // Persists the default on first start. The call resets the initialized flag, which
            // initialize then sets again when it finishes.
            setExecutionWorkingDirectorySetting(baseWorkingDir);
        } else {
            baseWorkingDir = Path.of(ewdSetting);
        }
    }

    private static synchronized Path getBaseWorkingDir() {
        // The solrevex.user-home system property overrides the user home. A blank value counts
        // as not set.
        String customHome = System.getProperty(PROPERTY_SOLREVEX_USER_HOME);
        if (customHome == null || customHome.trim().isEmpty()) {
            // customHome is not set
            if (useVersionedDirectoryStructure()) {
                return getUserHome().resolve(BASE_STUDIO_USER_DIR);
            } else {
                return getUserHome().resolve(DOT_SOLREVEX);
            }
        } else {
            return Path.of(customHome);
        }
    }

    private static Path getNextLowerVersionedDir() {
        List<VersionNumber> versionedDirs = getAllAvailableVersions();
        // The list is sorted ascending, so after removing the current and higher versions the last
        // entry is the closest lower one. Example: dirs 2024.0, 2024.1 and 2025.0 with current
        // 2024.1 give 2024.0.
        versionedDirs.removeIf(item -> item.isAtLeast(CURRENT_VERSION));
        if (versionedDirs.isEmpty()) {
            return baseWorkingDir;
        }
        return baseWorkingDir.resolve(versionedDirs.get(versionedDirs.size() - 1).getShortLongVersion());
    }

    private static List<VersionNumber> getAllAvailableVersions() {
        List<VersionNumber> versionedDirs = new ArrayList<>();
        // A missing base yields an empty mutable list, which callers may modify with removeIf.
        if (!Files.exists(baseWorkingDir)) {
            return versionedDirs;
        }

        try (Stream<Path> list = Files.list(baseWorkingDir)) {
            list.forEach(d -> {
                String dirName = d.getFileName().toString();
                try {
                    // Entries whose names do not parse as versions are skipped. "shared" is
                    // expected there and is not logged.
                    versionedDirs.add(new VersionNumber(dirName));
                } catch (VersionNumber.VersionNumberException ignored) {
                    if (!dirName.equals(SHARED_STUDIO_USER_DIR)) {
                        LogService.getRoot().log(Level.INFO, () -> String.format("Found an unexpected directory in base working dir: %s", dirName));
                    }
                }
            });
        } catch (IOException io) {
            // On a listing failure, only the versions collected so far are returned.
            LogService.getRoot().log(Level.WARNING, "Listing all versioned directories failed.", io);
        }
        versionedDirs.sort(Comparator.naturalOrder());
        return versionedDirs;
    }

    /**
     * With doInitialize false, nothing is created on disk. The base is still read from the
     * settings if the service is not initialized yet.
     */
    private static Path getWorkingDir(boolean doInitialize) {
        if (doInitialize) {
            initialize();
        } else if (!initialized) {
            setBaseWorkingDir();
        }
        if (useVersionedDirectoryStructure()) {
            return baseWorkingDir.resolve(VERSIONED_STUDIO_USER_DIR);
        } else {
            return baseWorkingDir;
        }
    }

    private static Path getInstallationDir() throws IOException {
        String property = System.getProperty("solrevex.home");
        if (property == null) {
            throw new IOException("Property solrevex.home is not set");
        }
        // Line breaks are removed from the property value before it becomes a path.
        property = property.replaceAll("[\\r\\n]", "");
        return Path.of(property);
    }

    private static Path getShared() {
        return getShared(true);
    }

    /**
     * Same contract as getWorkingDir: with doInitialize false, the path is only computed and may
     * not exist.
     */
    private static Path getShared(boolean doInitialize) {
        if (doInitialize) {
            initialize();
        } else if (!initialized) {
            setBaseWorkingDir();
        }
        if (useVersionedDirectoryStructure()) {
            return baseWorkingDir.resolve(SHARED_STUDIO_USER_DIR);
        } else {
            return baseWorkingDir;
        }
    }

    /**
     * Server and headless modes keep the flat legacy layout, where shared and working directories
     * are both the base directory.
     */
    private static boolean useVersionedDirectoryStructure() {
        // use new directories only in UI and CLI mode
        PlatformUtilities.ExecutionMode executionMode = PlatformUtilities.getExecutionMode();
        return executionMode == PlatformUtilities.ExecutionMode.UI || executionMode == PlatformUtilities.ExecutionMode.COMMAND_LINE;
    }

    private static void copyWithExclusions(Path from, Path to, List<String> exclude) throws IOException {
        // A path is excluded when its trailing name elements equal one of the given names.
        moveOrCopyIfExists(from, to, false, path -> exclude.stream().anyMatch(dir -> path.endsWith(Path.of(dir))));
    }

    private static void moveOrCopyIfExists(Path from, Path to, boolean move, Predicate<Path> exclude) throws IOException {
        if (Files.exists(from)) {
            // Failure to transfer is only logged. The migration continues with the remaining
            // directories.
            if (!FileUtils.moveOrCopyFolder(from, to, move, exclude, new LogFileExceptionHandler(), null, !move)) {
                LogService.getRoot().log(Level.WARNING, () -> String.format("A directory could not be moved or copied to the new structure during migration: %s", from));
            }
        }
    }

    /**
     * Creates base, base/shared and base/<current version>, and returns the versioned directory.
     */
    private static Path createBasicStructure(Path base) {
        checkAndCreateDir(base);
        checkAndCreateDir(base.resolve(SHARED_STUDIO_USER_DIR));
        checkAndCreateDir(base.resolve(VERSIONED_STUDIO_USER_DIR));
        return base.resolve(VERSIONED_STUDIO_USER_DIR);
    }

    private static void createSubdirectories(Path baseDir, List<String> subDirs) {
        checkAndCreateDir(baseDir);
        for (String subDir : subDirs) {
            checkAndCreateDir(baseDir.resolve(subDir));
        }
    }

    private static void checkAndCreateDir(Path dirToCreate) {
        if (!Files.exists(dirToCreate)) {
            LogService.getRoot().log(Level.CONFIG, () -> String.format("Creating directory %s.", dirToCreate));
            try {
                // Creates missing parents too. A failure is logged and not thrown, so callers
                // continue with a possibly missing directory.
                Files.createDirectories(dirToCreate);
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING,
                        () -> String.format("Unable to create user home solrevex directory %s", dirToCreate));
            }
        }
    }


    private static Path getUserHome() {
        return Path.of(System.getProperty(PROPERTY_USER_HOME));
    }
}
