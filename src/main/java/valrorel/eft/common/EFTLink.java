/*
 * Resolves the root folders and build version once at class load, then offers static helpers that
 * make sure a classpath resource is present in a local folder under that root. A resource is
 * extracted from a jar, or copied from a plain directory, when it is missing or, in
 * EXTRACT_IF_NEWER mode, when the local copy is older. checkExists drives the process:
 * getLocalFolder picks and checks the target, checkExtract compares timestamps and chooses a
 * status, and extractFileFromJar or copyFile write the file and copy its timestamp. Per-instance
 * folders come from INSTANCE_ROOT, which caches its result in EPSContextProperties. DATA creates a
 * data folder and restricts its permissions through the operating system.
 */
package valrorel.eft.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import valrorel.eft.common.log.EPSContextProperties;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

public class EFTLink {
	
	/**
	 * Created lazily by checkExists and DATA. The helpers reached from those methods log through
	 * it once it has been set.
	 */
	private static EPSLogger log;
	public static String VERSION = "undetermined";
	public static String BUILD_VERSION = "undetermined";
	public static String BUILD_TIMESTAMP = "undetermined";
	public static String BUILD_NUMBER = "undetermined";
	
	/**
	 * Every local folder must lie under this root (see isValidFolder). LIB and TMP are its lib and
	 * tmp subfolders, fixed at class load, though setLibraryPath can replace LIB.
	 */
	public static File PRIMARY_ROOT;
	public static File LIB;
	@Deprecated
	public static File TMP;
	
	public static final int DEFAULT_MONETARY_DP = 2;
	/**
	 * Process-wide decimal-place count, default 2. setMonetaryDP changes it for all callers.
	 */
	private static int monetaryDP = DEFAULT_MONETARY_DP;
	
	/**
	 * Modes for checkExists: EXTRACT_IF_NOT_FOUND writes only a missing file, and EXTRACT_IF_NEWER
	 * also replaces a local file that is older than the classpath copy.
	 */
	public static final int EXTRACT_IF_NOT_FOUND = 0;
	public static final int EXTRACT_IF_NEWER = 1;
	
	/**
	 * Status codes from checkExists and checkExtract. For a directory resource, the value returned
	 * is that of the last file processed.
	 */
	public static final int FILE_ERROR = -1;
	public static final int FILE_NOT_FOUND = 0;
	public static final int FILE_LOCAL = 1;
	public static final int FILE_LOCAL_NEWER = 2;
	public static final int FILE_LOCAL_UNCHANGED = 3;
	public static final int FILE_LOCAL_OLDER = 4;
	public static final int FILE_EXTRACTED = 5;
	public static final int FILE_EXTRACTED_NEWER = 6;
	
	static {
        // The root is taken in this order: the eftlink.root property, else an eftlink subfolder of
        // logware.lucas.root, else the working directory. The choice is written back to
        // eftlink.root so that later readers agree.
        String workingDir = System.getProperty("eftlink.root");
        
        if (workingDir == null) {
            workingDir = System.getProperty("logware.lucas.root");
            
            if (workingDir != null) {
            	workingDir = workingDir + File.separator + "eftlink";
            } else {
            	workingDir = System.getProperty("user.dir");
            }
            
            System.setProperty("eftlink.root", workingDir); 
    	}
        
        PRIMARY_ROOT = new File(workingDir);
    	LIB = new File(PRIMARY_ROOT, "lib");
    	TMP = new File(PRIMARY_ROOT, "tmp");
    	
    	if (!TMP.exists()) {
    		TMP.mkdir();
    	}
    	
    	String build = null;
    	String version = null;
    	try { 
    		//url of jar file 
    		ProtectionDomain pd = EFTLink.class.getProtectionDomain(); 
    		// Reads the Build and Version manifest attributes from this class's code source. If no
    		// manifest is found or an IOException occurs, the version fields stay "undetermined".
    		CodeSource cs = pd.getCodeSource (); 
    		URL u = cs.getLocation(); 
    		
    		//open the inputstream and get Manifest... from it 
    		InputStream is = u.openStream(); 
    		JarInputStream jis = new JarInputStream (is); 
    		Manifest m = jis.getManifest(); 
    			 
    		jis.close(); 
    		if (m != null) { 
    			Attributes as = m.getMainAttributes(); 
    			build = as.getValue("Build"); 
    			version = as.getValue("Version");
    		} 
    	}
    	catch (IOException e) { 
    		//can't load manifest file 
    	} 
    	
    	if (build != null && build.length() > 0) {
    		BUILD_TIMESTAMP = build;
    	}
    	
    	
    	// BUILD_TIMESTAMP is never null here, so Version V with Build B gives "V B", and V without
    	// Build gives "V undetermined". Without Version, BUILD_VERSION and VERSION both stay
    	// "undetermined".
    	if (version != null && version.length() > 0) {
    		BUILD_VERSION = version + (BUILD_TIMESTAMP != null ? " " + BUILD_TIMESTAMP : ""); 
    	}
    	
    	VERSION = BUILD_VERSION;
    }
    
    /**
     * A null folder means the instance root. The default mode is EXTRACT_IF_NOT_FOUND, and this
     * overload discards the status.
     */
    public static void checkExists(String storedFilepath) {
    	checkExists(storedFilepath, null, EXTRACT_IF_NOT_FOUND);
    }
    
    public static int checkExists(String storedFilepath, int mode) {
    	return checkExists(storedFilepath, null, mode);
    }

    public static int checkExists(String storedFilepath, String localFolderPath) {
    	return checkExists(storedFilepath, localFolderPath, EXTRACT_IF_NOT_FOUND);
    }

	public static int checkExists(String storedFilepath, String localFolderPath, int mode) {
    	int result = FILE_ERROR;
    	
    	// Must run before getLocalFolder, which logs through the shared logger.
    	if (log == null) {
    		log = EPSLogger.getEPSLogger(EFTLink.class);
    	}
    	
    	// Determine local folder that the required file should be located in
    	
    	File localFolder = getLocalFolder(localFolderPath);
    	
    	if (localFolder == null) {
    		return FILE_ERROR;
    	}
    	
    	try {
	        // Resource names use '/', so platform separators are converted before the leading '/'
	        // makes the classpath lookup absolute.
	        storedFilepath = storedFilepath.replace(File.separatorChar,'/');   

	        URL url = (new EFTLink()).getClass().getResource("/" + storedFilepath);
	        if (url != null) {
	        	// Only "%20" is decoded. A '!' in the path marks a jar URL of the form
	        	// file:/...jar!/entry.
	        	String storedFileURLPath = url.getPath().replaceAll("%20", " ");
	        	if (storedFileURLPath.indexOf((int)'!') != -1) {
		        	// extract file from jar to local folder
		    		String jarName = storedFileURLPath.substring(6, storedFileURLPath.indexOf((int)'!'));
		    		// The first 6 characters ("file:/") were cut above, so
		    		// file:/opt/eft/app.jar!/cfg/a.xml gives opt/eft/app.jar, which needs its
		    		// leading '/' restored off Windows. A Windows path such as C:/... is already
		    		// complete.
		    		if (!System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
		    			jarName = "/" + jarName;
		    		}
		    		JarFile jarFile = null;
		    		
		    		try {
			    		// Skips "!/" to get the entry name, for example cfg/a.xml.
			    		String path = storedFileURLPath.substring(storedFileURLPath.indexOf((int)'!') + 2);
			    		jarFile = new JarFile(jarName);
			    		ZipEntry zipEntry = jarFile.getEntry(path);
			    		List<ZipEntry> files = new ArrayList<ZipEntry>();
			    		
			    		// Every file entry below the directory, nested or not, is collected. Each one
			    		// is written flat into the local folder under the part of its name after
			    		// the last '/'.
			    		if (zipEntry.isDirectory()) {
			    			Enumeration<JarEntry> jarFileEnumeration = jarFile.entries();
			    			String filepath;
			    			
			    			while (jarFileEnumeration.hasMoreElements()) {
			    				filepath = jarFileEnumeration.nextElement().toString();
			    				// Appending '/' when it is missing stops a sibling such as cfg2/x
			    				// from matching cfg. Names ending in '/' are directory entries and
			    				// are skipped.
			    				if (filepath.startsWith(path.endsWith("/") ? path : path + "/") && !filepath.endsWith("/")) {
			    					zipEntry = jarFile.getEntry(filepath);
			    					files.add(zipEntry);
			    				}
			    			}
			    		} else {
			    			files.add(zipEntry);
			    		}
			    		
			    		File localFile;
			    		// result is overwritten on each pass, so the caller sees the status of the
			    		// last entry. An empty directory leaves FILE_ERROR.
			    		for (int i = 0; i < files.size(); i++) {
			    			zipEntry = files.get(i);
			    			storedFilepath = zipEntry.getName();
			
			    			localFile = new File(localFolder, storedFilepath.substring(storedFilepath.lastIndexOf("/") + 1));
			    			result = checkExtract(storedFilepath, storedFileURLPath, zipEntry.getTime(), mode, localFile);
			    			
			    			// Only the two extracting statuses write the file; every other status
			    			// leaves the local copy as it is.
			    			if (result == FILE_EXTRACTED || result == FILE_EXTRACTED_NEWER) {
			    				extractFileFromJar(jarFile, zipEntry, localFile);
			    			}
			    		}
		    		} finally {
			    		closeResource(jarFile, jarName);
		    		}
	        	} else {
	        		File storedFile = new File(storedFileURLPath);
		    		File localFile = new File(localFolder, storedFile.getName());
		    		
		    		// When the classpath itself points into the local folder, source and target
		    		// are the same file, so no timestamp check is made.
		    		if (storedFile.getPath().equals(localFile.getPath())) {
		    			log.info(storedFilepath + " found on classpath, already in local folder - update check n/a");
		    			result = FILE_LOCAL_UNCHANGED;
		    		} else {
		    			List<File> files = new ArrayList<File>();
		    			
			    		// Only the directory's immediate files are copied; subdirectories are
			    		// ignored.
			    		if (storedFile.isDirectory()) {
			    			File[] fileList = storedFile.listFiles();
			    			for (int i = 0; i < fileList.length; i++) {
			    				if (!fileList[i].isDirectory()) {
			    					files.add(fileList[i]);
			    				}
			    			}
			    		} else {
			    			files.add(storedFile);
			    		}
			    		
			    		for (int i = 0; i < files.size(); i++) {
			    			storedFile = files.get(i);
			    			
			    			localFile = new File(localFolder, storedFile.getName());
			    			
			    			result = checkExtract(storedFile.getName(), storedFileURLPath, storedFile.lastModified(), mode, localFile);
							if (result == FILE_EXTRACTED || result == FILE_EXTRACTED_NEWER) {
								copyFile(storedFile, localFile);
							}
		    			}
		    		}
	        	}
	        	
	        } else {
	            // The resource is not on the classpath, so the status only reports whether the
	            // file already exists locally, and nothing is written.
	            File file = new File(localFolder, storedFilepath);
	            
	            if (file.exists()) {
					result = FILE_LOCAL;
					if (mode == EXTRACT_IF_NEWER) {
						log.warn(storedFilepath + " not found on classpath - update check not possible");
					} else {
						log.debug(storedFilepath + " not found on classpath");
					}
	            } else {
	            	log.debug(storedFilepath + " not found locally or on classpath");
					result = FILE_NOT_FOUND;
	            }
	        }
	    } catch (FileNotFoundException e) {
			// A missing file is logged by message only, while other failures log the whole
			// exception. Both return FILE_ERROR.
			log.error("file error checking/extracting " + storedFilepath + " - " + e);
			result = FILE_ERROR;
	    } catch (Exception e) {
			log.error("file error checking/extracting " + storedFilepath, e);
			result = FILE_ERROR;
	    } 
	    
    	return result;
    }
	
	/**
	 * null or "." selects the instance root, a path starting with "./" is resolved against the
	 * instance root, and any other path is taken as given. The canonical result must lie under
	 * PRIMARY_ROOT and is created with its parents if missing; a folder outside the root gives
	 * null.
	 */
	private static File getLocalFolder(String localFolderPath) {
    	File localFolder = null;
	
		try {
			if (localFolderPath == null || localFolderPath.equals(".")) {
				localFolder = INSTANCE_ROOT().getCanonicalFile();
			} else {
				if (localFolderPath.startsWith("./") || localFolderPath.startsWith("." + File.separator)) {
					localFolder = new File(INSTANCE_ROOT(), localFolderPath).getCanonicalFile();
				} else {
					localFolder = new File(localFolderPath).getCanonicalFile();
				}
			}
			
			if (!isValidFolder(localFolder)) {
				log.error("local folder not valid: " + localFolder.getCanonicalPath());
				localFolder = null;
			} else if (!localFolder.exists()) {
			    // attempt to create folder
				try {
					log.info("creating local folder " + localFolder.getPath());
					localFolder.mkdirs();
				} catch(Exception e) {
					log.error("failed to create local folder - " + e);
					localFolder = null;
				}
			}
		} catch(IOException e) {
			log.error("IOException getLocalFolder:"+localFolderPath);
		}
		
		return localFolder;
    }
	
	/**
	 * A character-by-character prefix test, case-insensitive on Windows and exact elsewhere. With
	 * root /opt/eft, both /opt/eft and /opt/eft/data pass; /opt fails for being shorter, and
	 * /srv/eft fails at its second character.
	 */
	public static boolean isValidFolder(File localFolder) {
		try {
			String eftlinkPath = PRIMARY_ROOT.getCanonicalPath();
			String path = localFolder.getCanonicalPath();
			
			if (eftlinkPath.length() <= path.length()) {
			
				if (!eftlinkPath.equals(path)) {		
					char c;
					char z;
					
					for (int i = 0; i < eftlinkPath.length(); i++) {
						c = eftlinkPath.charAt(i);
						if (path.length() > i) {
							z = path.charAt(i);
							if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
								// try lowercase version for Windows
								if (Character.toLowerCase(c) != Character.toLowerCase(z)) {
									return false;
								}
							} else if (c != z) {
								return false;
							}
						}
					}
				}
			} else {
				return false;
			}
		} catch (IOException e) {
			log.error("folder invalid: " + localFolder);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Copies in 1 KB chunks, then gives the copy the source's modification time. A later
	 * checkExtract then sees equal timestamps and reports FILE_LOCAL_UNCHANGED instead of copying
	 * again. A failed timestamp update only logs a warning.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(destination);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			closeResource(in, source.getName());
			closeResource(out, destination.getName());
		}
		
		 if (!destination.setLastModified(source.lastModified())) {
			 log.warn("failed to reset LastModified time on copied file " + destination.getName());
 		}
	}
	
	public static File DATA() {
		return DATA(null);
	}

	/**
	 * Uses the same path rules as getLocalFolder, except that "./x" becomes x/data under the
	 * instance root and an explicit path is used as-is, with no data suffix. A newly created
	 * folder has its access restricted.
	 */
	public static File DATA(String localFolderPath) {
		File instanceData;
		
		if (localFolderPath == null || localFolderPath.equals(".")) {
			instanceData = new File(INSTANCE_ROOT(), "data");
		} else {
			if (localFolderPath.startsWith("./") || localFolderPath.startsWith("." + File.separator)) {
				instanceData = new File(INSTANCE_ROOT(), localFolderPath + File.separator + "data");
			} else {
				instanceData = new File(localFolderPath);
			}
		}
		
		if (log == null) {
			log = EPSLogger.getEPSLogger(EFTLink.class);
		}
		
		if (!isValidFolder(instanceData)) {
			log.error("requested local folder path not valid");
			instanceData = null;
		} else if (!instanceData.exists()) {
			instanceData.mkdir();
			restrictAccess(instanceData);
		}
		
		return instanceData;
	}
	
	public static int getMonetaryDP() {
		return monetaryDP;
	}
	
	/**
	 * The result is cached under InstanceRoot in EPSContextProperties. It is PRIMARY_ROOT itself,
	 * or the subfolder named by the Instance property; for example, Instance "shop1" gives
	 * PRIMARY_ROOT/shop1.
	 */
	public static File INSTANCE_ROOT() {
		File instanceRoot = (File)EPSContextProperties.get("InstanceRoot");
				
		if (instanceRoot == null) {
			String instance = (String)EPSContextProperties.get("Instance");
			
			if (instance == null) {
				instanceRoot = PRIMARY_ROOT;
			} else {
				instanceRoot =  new File(PRIMARY_ROOT, instance);
			}
			
			EPSContextProperties.put("InstanceRoot", instanceRoot);
		}
		
		return instanceRoot;
	}
	
	// Test routine
	
	public static void main(String[] args) {
		System.out.println(BUILD_VERSION);
	}
	
	public static String readTextFile(File file) throws IOException {
	    FileReader fileReader = null;
	    
	    try {
	    	fileReader = new FileReader(file);
	        return readTextFile(new BufferedReader(fileReader));
	    } finally {
	    	if (fileReader != null) {
				try { 
					fileReader.close();
				} catch (IOException e) {
					log.info("error closing FileReader for <" + file.getName() + "> - " + e);
				}
	    	}
	    }
	}
	
	/**
	 * Reads until read returns -1 and then closes the reader itself, so the caller hands over
	 * ownership; the URL overload relies on this to close its stream.
	 */
	public static String readTextFile(Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer(1024);
		char[] chars = new char[1024];
		int numRead;
		while ((numRead = reader.read(chars)) > -1) {
			sb.append(chars, 0, numRead);
		}
		
		reader.close();
		
		return sb.toString();
	}

	public static String readTextFile(URL url) throws IOException {
		return readTextFile(new InputStreamReader(url.openStream()));
	}
	
	public static void setLibraryPath(String path) {
		LIB = new File(path); 
	}

	public static void setMonetaryDP(int monetaryDP) {
		EFTLink.monetaryDP = monetaryDP;
	}
	
	/**
	 * Unlike the TMP field, this tmp folder sits under the instance root and is created on demand.
	 */
	public static File TMP() {
		File instanceTmp = new File(INSTANCE_ROOT(), "tmp");
		if (!instanceTmp.exists()) {
			instanceTmp.mkdir();
		}
		
		return instanceTmp;
	}
	
	/**
	 * A missing local file gives FILE_EXTRACTED in either mode. An older local file gives
	 * FILE_EXTRACTED_NEWER in EXTRACT_IF_NEWER mode but only FILE_LOCAL_OLDER otherwise. Equal
	 * timestamps give FILE_LOCAL_UNCHANGED, and a newer local file gives FILE_LOCAL_NEWER.
	 */
	private static int checkExtract(String filename, String storedFileURLPath, long storedFileTimestamp, int mode, File localFile) {
    	int result = FILE_ERROR;
    	
		if (!localFile.exists()) {
			log.info("extracting " + filename + " from " + storedFileURLPath);
			result = FILE_EXTRACTED;
		} else {
    		long fileTimestamp = localFile.lastModified();
    		
    		if (mode == EXTRACT_IF_NEWER) {
    			if (fileTimestamp < storedFileTimestamp) {
    				log.info(filename + " is newer in " + storedFileURLPath + " - extracting");
    				// The old file is renamed to name.copy.ddMMyy-HHmmss so its content survives.
    				// If the rename fails, extraction still goes ahead and overwrites it.
    				result = FILE_EXTRACTED_NEWER;
					
					// Take a backup copy of the file being over-written
					if (!localFile.renameTo(new File(localFile.getParentFile(), localFile.getName() + ".copy." + new SimpleDateFormat("ddMMyy-HHmmss").format(new Date())))) {
						// Log failure to rename
						log.warn("unable to take backup copy of " + localFile.getName());
					}
    			} else if(fileTimestamp == storedFileTimestamp) {
    				log.debug(filename + " found in " + storedFileURLPath + ", same as local copy");
					result = FILE_LOCAL_UNCHANGED;
    			} else {
    				log.debug(filename + " found in " + storedFileURLPath + ", older than local copy");
					result = FILE_LOCAL_NEWER;					
    			}
    		} else {
    			if (fileTimestamp < storedFileTimestamp) {
    				log.warn(filename + " is newer in " + storedFileURLPath);
					result = FILE_LOCAL_OLDER;					
    			} else if(fileTimestamp == storedFileTimestamp) {
    				log.debug(filename + " found in " + storedFileURLPath + ", same as local copy");
					result = FILE_LOCAL_UNCHANGED;
    			} else {
    				log.debug(filename + " found in " + storedFileURLPath + ", older than local copy");
					result = FILE_LOCAL_NEWER;					
    			}
    		}
		}
		
		return result;
	}
	
	private static void closeResource(InputStream resource, String ref) {
		if (resource != null) {
			try { resource.close(); } catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
		}
	}
	
	private static void closeResource(JarFile resource, String ref) {
		if (resource != null) {
			try { resource.close(); } catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
		}
	}

	private static void closeResource(OutputStream resource, String ref) {
		if (resource != null) {
			try { resource.close(); } catch (IOException e) {
				log.info("error closing <" + ref + "> - " + e);
			}
		}
	}
	
	/**
	 * Writes the entry's bytes and stamps the file with the entry time, the same value
	 * checkExtract compares against.
	 */
	private static void extractFileFromJar(JarFile jarFile, ZipEntry zipEntry, File file) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = jarFile.getInputStream(zipEntry);
			out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		} finally {
			closeResource(in, zipEntry.getName());
			closeResource(out, file.getName());
		}
		
		if (!file.setLastModified(zipEntry.getTime())) {
			log.warn("failed to reset LastModified time on extracted file " + file.getName());
		}
	}
	
	/**
	 * On Windows, icacls removes inherited permissions from the folder, then grants the current
	 * user full control and the Users group read access. Elsewhere, chmod 750 is applied. Failures
	 * are printed and logged, not thrown.
	 */
	private static void restrictAccess(File file) {
		String path = file.getPath();

		if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
			try {
				System.out.println("retrieving username");
				if (log != null) {
					log.info("retrieving username");
				}
				String username = System.getenv("USERNAME");
				System.out.println("username " + username);
				if (log != null) {
					log.info("username " + username);
				}
				EPSProperties properties = new EPSFileProperties("EFTLinkConfig.properties");
				boolean enabledSystemMapping = properties.getBoolean("AllowMapMachineNameToSystemAccount", false);
				
				// A name ending in '$' becomes "system" only when
				// AllowMapMachineNameToSystemAccount is enabled and the name without the '$'
				// matches COMPUTERNAME (or HOSTNAME if COMPUTERNAME is absent), ignoring case. For
				// example, POS01$ on computer pos01 becomes system.
				if (enabledSystemMapping && username.contains("$") && username.endsWith("$")) {
					String shortenedUsername = username.substring(0, username.length() - 1);
					String computerName = "UnknownComputer";

					Map<String, String> env = System.getenv();
					if (env.containsKey("COMPUTERNAME")) {
					    System.out.println("computername = " + env.get("COMPUTERNAME"));
						if (log != null) {
							log.info("computername = " + env.get("COMPUTERNAME"));
						}
					    }
					else if (env.containsKey("HOSTNAME")) {
					    System.out.println("hostname = " + env.get("HOSTNAME"));
						if (log != null) {
							log.info("hostname = " + env.get("HOSTNAME"));
						}
					    }
					
					if (env.containsKey("COMPUTERNAME")) {
						System.out.println("using computername");
						if (log != null) {
							log.info("using computername");
						}
				        computerName = env.get("COMPUTERNAME");
					}
					else if (env.containsKey("HOSTNAME")) {
						System.out.println("using hostname");
						if (log != null) {
							log.info("using hostname");
						}
				        computerName = env.get("HOSTNAME");
					} else {
				        computerName = "Unknown Computer";
					}
					System.out.println("computer name " + computerName);
					if (log != null) {
						log.info("computer name " + computerName);
					}
					if (shortenedUsername.equalsIgnoreCase(computerName)) {
						System.out.println("altering to system");
						if (log != null) {
							log.info("altering to system");
						}
						username = "system";
					}
				}
				
				// icacls is given "localservice" in place of the "Local Service" account name.
				if ("Local Service".equalsIgnoreCase(username)) {
					System.out.println("altering to localservice");
					if (log != null) {
						log.info("altering to localservice");
					}
					username = "localservice";
				}
				
				// The three icacls commands run in order, and each one is waited for before the
				// next starts.
				Process proc = Runtime.getRuntime().exec(new String[] {"icacls", path, "/inheritance:r"});
				int exitCode = proc.waitFor();
				proc = Runtime.getRuntime().exec(new String[] {"icacls", path, "/grant:r", username + ":F"});
				exitCode = proc.waitFor();
				proc = Runtime.getRuntime().exec(new String[] {"icacls", path, "/grant:r", "Users:R"});
				exitCode = proc.waitFor();
			} catch (Exception e) {
				System.out.println("failed to restrict access to " + path + " - " + e);
				if (log != null) {
					log.info("failed to restrict access to " + path + " - " + e);
				}
			}
		} else {
			try {
				Process proc = Runtime.getRuntime().exec(new String[] {"chmod", "750", path});
				int exitCode = proc.waitFor();
			} catch (Exception e) {
				System.out.println("failed to restrict access to " + path + " - " + e);
				if (log != null) {
					log.info("failed to restrict access to " + path + " - " + e);
				}
			}			
		}
	}
}
