/*
 * Keeps a persistent map from an EFT transaction's identity to the server instance handling it,
 * stored as a properties file under EFTLink.PRIMARY_ROOT. The single instance loads that file
 * once, during class initialisation. addTransaction and deleteTransaction change the in-memory
 * Properties and then rewrite the whole file, while getServerInstance reads memory only. All three
 * build their key through buildKey, so a lookup finds an entry only when given the same four
 * values used to add it.
 */
package valrorel.eft.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import valrorel.eft.common.log.EPSLogger;

/**
 * Maintains information about an on-going EFT transaction and which server is
 * currently processing it
 */
public class TransactionHelper {
	
	/**
	 * Declared before the static block so the logger already exists when the constructor runs.
	 */
	private static final EPSLogger logger = EPSLogger.getEPSLogger(TransactionHelper.class);
	private static final TransactionHelper INSTANCE;
	private static String fileName = "transaction.properties";

	private Properties props = new Properties();
	
	// created after fileName is set, as the constructor depends on it
	static {
		INSTANCE = new TransactionHelper();
	}
	
	public static TransactionHelper getInstance() {
		return INSTANCE;
	}
	
	private TransactionHelper() {
		File transactionPropertyFile = new File(EFTLink.PRIMARY_ROOT, fileName); 
		// A missing file is not an error; props stays empty until the first updateFile creates the
		// file.
		if (!transactionPropertyFile.exists()) {
			logger.info(transactionPropertyFile.getAbsolutePath() + " does not exist yet. Will be created.");
		} else {
			try (FileInputStream fin = new FileInputStream(transactionPropertyFile)) {
				props.load(fin);
			} catch (IOException ex) {
				// The failure is only logged and startup continues; the next updateFile overwrites
				// the file with whatever props holds.
				logger.warn("Error loading the transaction.properties file");
			}
		}
	}
	
	/**
	 * Saves the transaction with its server instance that it is currently handled
	 * 
	 * @param argStoreId
	 * @param argWorkstationId
	 * @param argTransactionId
	 * @param argAcquirerTransactionReference
	 * @param argServerInstance
	 */
	public boolean addTransaction(String argStoreId, String argWorkstationId, String argTransactionId, String argAcquirerTransactionReference, String argServerInstance) {
		// Rejects the call before touching props or the file, since a Properties (Hashtable) value
		// cannot be null.
		if (Utils.isNullOrEmpty(argServerInstance)) {
			logger.error("Cannot saved transaction " + argTransactionId + " because the EFTLink server instance is null!");
			return false;
		}
		// Replaces any earlier server for the same key; the returned flag reflects only whether
		// the file write succeeded.
		props.put(buildKey(argStoreId, argWorkstationId, argTransactionId, argAcquirerTransactionReference), argServerInstance);
		return updateFile();
	}
	
	public void deleteTransaction(String argStoreId, String argWorkstationId, String argTransactionId, String argAcquirerTransactionReference) {
		props.remove(buildKey(argStoreId, argWorkstationId, argTransactionId, argAcquirerTransactionReference));
		updateFile();
	}
	
	public String getServerInstance(String argStoreId, String argWorkstationId, String argTransactionId, String argAcquirerTransactionReference) {
		return props.getProperty(buildKey(argStoreId, argWorkstationId, argTransactionId, argAcquirerTransactionReference)); 
	}
	
	/**
	 * Missing parts only log a warning and are left out. For example, store "1", workstation "2",
	 * transaction "33" and an empty reference give "1:2:33:", which the trailing-colon strip turns
	 * into "1:2:33".
	 */
	private String buildKey(String argStoreId, String argWorkstationId, String argTransactionId, String argAcquirerTransactionReference) {
		StringBuilder key = new StringBuilder(128);
		
		if (!Utils.isNullOrEmpty(argStoreId)) 
			key.append(argStoreId + ":");
		else
			logger.warn("Store Id is required but is missing.");
		
		if (!Utils.isNullOrEmpty(argWorkstationId)) 
			key.append(argWorkstationId + ":");
		else
			logger.warn("Register number is required but is missing.");

		if (!Utils.isNullOrEmpty(argTransactionId)) 
			key.append(argTransactionId + ":");
		else
			logger.warn("Transaction Id is required but is missing.");
		
		if (!Utils.isNullOrEmpty(argAcquirerTransactionReference)) 
			key.append(argAcquirerTransactionReference + ":");
		else
			logger.warn("Acquirer transaction reference number is required but is missing.");
		
		String result = key.toString();
		if (result.endsWith(":"))
			result = result.substring(0, result.length() - 1);
		return result;
	}
	
	private boolean updateFile() {
		// Truncates and rewrites the entire file from props on every change.
		try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(new File(EFTLink.PRIMARY_ROOT, fileName)))) {
			props.store(fos, "");
			return true;
		} catch (IOException e) {
			logger.error("Error writing to " + fileName, e);
		}
		return false;
	}
}
