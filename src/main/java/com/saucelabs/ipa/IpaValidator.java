/*
 * Checks that a zip archive has the layout and Info.plist keys expected of an iOS app package, or
 * of a test-runner package when built with testIpa set, and throws CouldNotParseIpaException at
 * the first problem. validate opens the archive once and collects every entry name into a set. The
 * finder and verifier methods match against that set by suffix or regex, and the plist files are
 * read from the same open ZipFile before it closes. Both modes end with the shared required-key
 * checks, and lower-level zip, plist and missing-key errors are wrapped into that exception.
 */
package com.saucelabs.ipa;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class IpaValidator {
	/**
	 * The backreference requires a file named like its folder, so "Payload/Foo.app/Foo" matches
	 * and "Payload/Foo.app/Bar" does not; $ ties the match to the end of the name.
	 */
	private static final Pattern APP_FOLDER_PATTERN = Pattern.compile("Payload/(.*).app/\\1$");
	/**
	 * With no end anchor and find(), any entry whose name contains this prefix matches, and the
	 * match stops at "XCTRunner".
	 */
	private static final Pattern XCT_RUNNER_FOLDER_PATTERN = Pattern.compile("Payload/(.*).app/XCTRunner");

	private final boolean testIpa;

	public IpaValidator(boolean testIpa) {
		this.testIpa = testIpa;
	}

	public void validate(File ipaFile) throws CouldNotParseIpaException {
		try (ZipFile zip = new ZipFile(ipaFile)) {
			Set<String> allFiles = listAllFiles(zip);
			try {
				// Zip directory entries end in "/", so this passes on a "Payload/" directory
				// entry; the IllegalArgumentException thrown when nothing matches becomes a
				// clearer message.
				findFileWithSuffix(allFiles, "Payload/");
			} catch (Exception notFound) {
				throw new CouldNotParseIpaException("Could not find Payload folder in the .ipa file.");
			}
			// With several .app/Info.plist entries, the one returned depends on HashSet iteration
			// order.
			String infoPlist = findInfoPlistFile(allFiles);
			NSDictionary plist = parseInfoPlist(infoPlist, zip);
			if (testIpa) {
				// The returned folder is the base against which the .xctest bundle path is made
				// relative.
				Path appFolder = verifyXCUITestApp(allFiles);
				findXCTestBundlePath(appFolder, allFiles);
				String testInfoPlist = findXCTestInfoPlistFile(allFiles);
				// The test bundle plist is only required to parse; the key checks below still run
				// against the app's plist.
				parseInfoPlist(testInfoPlist, zip);
			} else {
				verifyApp(allFiles);
				parseMinOsVersion(plist);
			}
			// Runs in both modes, after the mode-specific checks have passed.
			parseCommonAttributes(plist);
		} catch (ZipException e) {
			throw new CouldNotParseIpaException("IPA file is not a valid zip archive.", e);
		} catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException
				| SAXException e) {
			throw new CouldNotParseIpaException("Unable to parse bundleId from IPA: " + ipaFile, e);
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new CouldNotParseIpaException("Unable to parse bundleId from IPA. Error: " + e.getMessage(), e);
		} catch (CouldNotParseIpaException e) {
			throw e;
		}
	}

	private NSDictionary parseInfoPlist(String filename, ZipFile zip) throws IOException, ParserConfigurationException,
			ParseException, SAXException, PropertyListFormatException {
		// Names come from listAllFiles over the same archive, so the entry lookup finds them.
		InputStream infoPlistStream = zip.getInputStream(zip.getEntry(filename));
		return (NSDictionary) PropertyListParser.parse(infoPlistStream);
	}

	public void parseCommonAttributes(NSDictionary plist) {
		// CFBundleIdentifier is required. One of CFBundleDisplayName or CFBundleName is
		// required.
		Objects.requireNonNull(plist.get("CFBundleIdentifier"), "Info.plist has no CFBundleIdentifier");
		// CFBundleName is required only when CFBundleDisplayName is absent.
		if (plist.get("CFBundleDisplayName") == null) {
			Objects.requireNonNull(plist.get("CFBundleName"), "Info.plist has neither CFBundleDisplayName nor CFBundleName");
		}
		// Find the SDK version used to build the IPA.
		Objects.requireNonNull(plist.get("DTSDKName"), "Info.plist has no DTSDKName");
		Objects.requireNonNull(plist.get("CFBundleVersion"), "Info.plist has no CFBundleVersion");
		Objects.requireNonNull(plist.get("DTPlatformVersion"), "Info.plist has no DTPlatformVersion");
		Objects.requireNonNull(plist.get("UIDeviceFamily"), "Info.plist has no UIDeviceFamily");
		getIncludedUiRequiredDeviceCapabilityKeys(plist);
	}

	private void parseMinOsVersion(NSDictionary plist) {
		// Find the iOS version this IPA supports. The version should be built into
		// MinimumOSVersion attribute of Info.plist file of the application.
		Objects.requireNonNull(plist.get("MinimumOSVersion"), "Info.plist has no MinimumOSVersion");
	}

	/**
	 * Directory entries are kept with their trailing "/", which the Payload suffix check relies
	 * on.
	 */
	private Set<String> listAllFiles(ZipFile zip) {
		Set<String> allFiles = new HashSet<>();
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry zipEntry = entries.nextElement();
			allFiles.add(zipEntry.getName());
		}
		return allFiles;
	}

	public void verifyApp(Set<String> allFiles) throws CouldNotParseIpaException {
		for (String name : allFiles) {
			Matcher matcher = APP_FOLDER_PATTERN.matcher(name);
			if (matcher.find()) {
				return;
			}
		}
		throw new CouldNotParseIpaException("Couldn't find an app binary that matches to the app folder");
	}

	public Path verifyXCUITestApp(Set<String> allFiles) throws CouldNotParseIpaException {
		for (String name : allFiles) {
			Matcher matcher = APP_FOLDER_PATTERN.matcher(name);
			if (matcher.find()) {
				// group(0) is the whole match, so "Payload/Foo.app/Foo" gives the parent
				// "Payload/Foo.app". The XCTRunner fallback below is tried only if no entry
				// matches here.
				return Paths.get(matcher.group(0)).getParent();
			}
		}
		for (String name : allFiles) {
			Matcher matcher = XCT_RUNNER_FOLDER_PATTERN.matcher(name);
			if (matcher.find()) {
				// For "Payload/Runner.app/XCTRunner/..." the match is
				// "Payload/Runner.app/XCTRunner", whose parent is "Payload/Runner.app".
				return Paths.get(matcher.group(0)).getParent();
			}
		}
		throw new CouldNotParseIpaException("Couldn't find an app binary that matches to the app folder");
	}

	/**
	 * Finds the .xctest bundle and returns a {@link Path} of that bundle without
	 * the given appFolder path prefix. E.g., for
	 * appFolder=Payload/HostTestApp.app and allFiles=[... Payload/HostTestApp.app
	 * /Plugins/MyOtherBundle.xctest ...], the returned path is
	 * Plugins/MyOtherBundle.xctest.
	 * 
	 * This method will fail if there are either no xctest bundles in the allFiles
	 * set or if there are more than one.
	 */
	public Path findXCTestBundlePath(Path appFolder, Set<String> allFiles) throws CouldNotParseIpaException {
		List<Path> xctestBundlePaths = new LinkedList<>();
		for (String name : allFiles) {
			Path currentPath = Paths.get(name);
			// Paths.get drops a trailing slash, so a directory entry
			// "Payload/Host.app/Plugins/X.xctest/" is counted here.
			if (currentPath.toString().endsWith(".xctest")) {
				// An entry outside the app folder yields a path with "..", e.g.
				// "Payload/Other.xctest" becomes "../Other.xctest".
				Path relativeXCTestBundlePath = appFolder.relativize(currentPath);
				xctestBundlePaths.add(relativeXCTestBundlePath);
			}
		}
		if (xctestBundlePaths.isEmpty()) {
			throw new CouldNotParseIpaException(
					"The ipa file doesn\u2019t seem to contain any tests. Please make sure that the provided .ipa file is the test runner.");
		} else if (xctestBundlePaths.size() > 1) {
			throw new CouldNotParseIpaException(
					String.format("Found %d xctest bundles in the ipa. There can be only one. XCTest bundle paths: %s",
							xctestBundlePaths.size(), xctestBundlePaths.toString()));
		}
		return xctestBundlePaths.get(0);
	}

	public String findInfoPlistFile(Set<String> allFiles) {
		return findFileWithSuffix(allFiles, ".app/Info.plist");
	}

	public String findXCTestInfoPlistFile(Set<String> allFiles) {
		return findFileWithSuffix(allFiles, ".xctest/Info.plist");
	}

	private String findFileWithSuffix(Set<String> allFiles, String suffix) {
		// findFirst on a HashSet stream has no defined order, so one of several matches is
		// returned.
		return allFiles.stream().filter(plist -> plist.endsWith(suffix)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException(String.format(
						"Cannot find a file that ends with '%s'", suffix)));
	}

	private Set<String> getIncludedUiRequiredDeviceCapabilityKeys(NSDictionary rootDict) {
		NSObject capabilities = rootDict.get("UIRequiredDeviceCapabilities");
		Set<String> keys = new HashSet<>();
		// In array form every element's string is a key; in dictionary form only keys whose value
		// prints as "YES". A missing value or any other type gives an empty set.
		if (capabilities instanceof NSArray) {
			NSArray array = (NSArray) capabilities;
			for (NSObject key : array.getArray()) {
				keys.add(key.toString());
			}
		} else if (capabilities instanceof NSDictionary) {
			NSDictionary dictionary = (NSDictionary) capabilities;
			dictionary.forEach((key, value) -> {
				if (value.toString().equals("YES")) {
					keys.add(key);
				}
			});
		}

		return keys;
	}

	/**
	 * The message-only form reports layout problems; the cause form wraps zip, plist and
	 * missing-key errors.
	 */
	public static class CouldNotParseIpaException extends Exception {
		public CouldNotParseIpaException(String message) {
			super(message);
		}

		public CouldNotParseIpaException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
