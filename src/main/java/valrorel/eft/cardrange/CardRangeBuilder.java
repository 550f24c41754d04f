package valrorel.eft.cardrange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.imageio.IIOException;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLFactory;

import org.apache.log4j.PropertyConfigurator;

/**
 * This class loads the Card Range File and manages access to the
 * lookup table "ranges".
 */
public class CardRangeBuilder {

	public static String DEFAULT_RANGE_FILE = "CardRange.xml";
	private static EPSLogger log;
	/**
	 * Ranges are kept in file order. Lookups scan from the start and the first hit wins, so a
	 * narrow range must come before any catchall that covers it.
	 */
	private List<CardRange> ranges = new ArrayList<CardRange>();
	/**
	 * Keys have the form "Start--End", "Start--End--Match" or "Match"; the same format is rebuilt
	 * in updateCardRangeFile and parsed back in addRange and updateRange.
	 */
	private Map<String,List<XMLAttribute>> rangeTable = new Hashtable<String,List<XMLAttribute>>();
	private Map<String,List<XMLAttribute>> supersededRangeTable = new Hashtable<String,List<XMLAttribute>>();
	private Map<Integer,List<XMLAttribute>> cardTypeAttributesTable = new Hashtable<Integer,List<XMLAttribute>>();
	private Map<String,List<XMLAttribute>> tenderAttributesTable = new Hashtable<String,List<XMLAttribute>>();
	private String timestamp;

	private class MutableBoolean {
		private boolean flag = false;

		private boolean booleanValue() {
			return flag;
		}

		private void set(boolean flag) {
			this.flag = flag;
		}
	};
	/**
	 * Held as an object so that builders sharing one file share the flag. Because clearTables
	 * calls set(false) on it, that reaches every builder holding the same object.
	 */
	private MutableBoolean maskingOverridesEnabled = new MutableBoolean();

	/**
	 * One builder per loaded path. loadCardRange registers every file it reads, including the
	 * .update file, the temporary file and the merged result, so a later constructor for any of
	 * those paths shares tables instead of reloading.
	 */
	private static Map<String,CardRangeBuilder> loadedFiles = new Hashtable<String,CardRangeBuilder>();

	private static final boolean LOGGING = true;
	private static final boolean NO_LOGGING = false;

	/**
	 * Default constructor. Loads card ranges from the default card
	 * range file.
	 */
	public CardRangeBuilder() throws IOException {
		this(new File(EFTLink.PRIMARY_ROOT.getPath() + File.separator + DEFAULT_RANGE_FILE));
	}

	/**
	 * Constructor specifying a custom card range file. Loads card
	 * ranges from the specified card range file.
	 *
	 * @param rangeFile The file containing the card ranges.
	 */
	public CardRangeBuilder(String rangeFile) throws IOException {
		this(new File(rangeFile));
	}

	/**
	 * Constructor specifying a custom card range file. Loads card
	 * ranges from the specified card range file.
	 *
	 * @param rangeFile The file containing the card ranges.
	 */
	public CardRangeBuilder(File rangeFile) throws IOException {
		this(rangeFile.toURI().toURL());
	}

	/**
	 * Constructor specifying a custom card range file. Loads card
	 * ranges from the specified card range file.
	 *
	 * @param rangeFile The file containing the card ranges.
	 */
	public CardRangeBuilder(URL rangeFile) throws IOException {
		this(rangeFile, false);
	}

	/**
	 * Constructor specifying a custom card range file. Loads card
	 * ranges from the specified card range file.
	 *
	 * @param rangeFile The file containing the card ranges.
	 */
	private CardRangeBuilder(URL rangeFile, boolean maskingCheck) throws IOException {
		// The logger is created on first use; main sets it after configuring log4j.
		if (log == null) {
			log = EPSLogger.getEPSLogger(CardRange.class);
		}
		if (rangeFile == null) {
			log.warn("rangeFile isn't set.");
			return;
		}
		timestamp = timestamp();

		File cardRangeFile, updateFile, lockFile, updatedFile;

		CardRangeBuilder masterCardRangeBuilder = null;

		if (rangeFile.getPath() != null) {
			log.debug("Building range list from file: " + rangeFile.getPath());

			if (! new File(filePath(rangeFile)).exists()) {
				log.warn(rangeFile.getPath() + " doesn't exist");
				return;
			}
			masterCardRangeBuilder = loadedFiles.get(rangeFile.getPath());
			if (masterCardRangeBuilder != null) {
				log.info(rangeFile.getPath() + " already loaded");
				
				// card range already loaded in an earlier constructed CardRangeBuilder
	
				this.ranges = masterCardRangeBuilder.ranges;
				// Only these are shared. rangeTable and supersededRangeTable stay empty in this
				// instance, and timestamp remains its own.
				this.cardTypeAttributesTable = masterCardRangeBuilder.cardTypeAttributesTable;
				this.tenderAttributesTable = masterCardRangeBuilder.tenderAttributesTable;
				this.maskingOverridesEnabled = masterCardRangeBuilder.maskingOverridesEnabled;
	
			} else {
				cardRangeFile = new File(filePath(rangeFile));
				updateFile = new File(cardRangeFile.getCanonicalPath() + ".update");
				lockFile = new File(cardRangeFile.getCanonicalPath() + ".lock");
	
				if (updateFile.exists()) { // merge any changes to existing card range file
					log.info("Adopting " + updateFile.getPath() + " as card range file, merging settings from " + cardRangeFile.getPath() );
					// The merge writes its result under the range file's own name, so rangeFile
					// keeps the same path and the merged content is what gets loaded below.
					updatedFile = updateCardRangeFile(cardRangeFile, updateFile);
					rangeFile = updatedFile.toURI().toURL();
	
					if (lockFile.exists()) {
						log.info("deleting lock file");
						if (! lockFile.delete()) {
							log.warn("unable to delete lock file: " + lockFile.getName());
						}
					}
				} else {
					if (lockFile.exists()) { // just to clear out any stray lock file
						log.warn("unexpected " + lockFile.getName() + " lock found - deleting");
						if (! lockFile.delete()) {
							log.warn("unable to delete lock file: " + lockFile.getName());
						}
					}
				}
	
				// updateCardRangeFile ends with the tables cleared, so this load starts from empty
				// ones.
				CRC32 maskingCRC = loadCardRange(rangeFile);
				if (maskingCheck) { // only needs to be run manually to calculate CRC of a new card range file 
					log.info("Calculated value (hex): " + Long.toHexString(maskingCRC.getValue()).toUpperCase());
					System.out.println("Calculated value (hex): " + Long.toHexString(maskingCRC.getValue()).toUpperCase());
				}
			}
		} else {
			log.warn("rangeFile isn't set.");
		}
	}

	/**
	 * Sets up the card range hash tables using the specified card range XML file.
	 *
	 * @param rangeFile The file containing the card ranges.
	 */
	private CRC32 loadCardRange(URL rangeFile) throws IOException {
		return loadCardRange(rangeFile, LOGGING);
	}

	/**
	 * Sets up the card range hash tables using the specified card range XML file.
	 *
	 * @param rangeFile The file containing the card ranges.
	 */
	private CRC32 loadCardRange(URL rangeFile, boolean logging) throws IOException {
		XMLElement root;
		List<XMLElement> cardTypeAttributesList;
		Iterator<XMLElement> cardTypeAttributesIterator;
		List<XMLElement> tenderAttributesList;
		Iterator<XMLElement> tenderAttributesIterator;
		List<XMLElement> xmlRanges;
		Iterator<XMLElement> rangeIterator;
		// Stays null unless a CardTypeAttributes element carries MaskingCRC. With several such
		// elements, the last one read wins.
		Long maskingCRCCheck = null;

		if (logging) {
			log.info("Loading card ranges from " + rangeFile.getPath());
		}

		CRC32 maskingCRC = new CRC32();
		try {
			XMLElement doc = XMLFactory.createXMLElement(rangeFile);
			root = doc.getRootElement();
			// Card-type attributes are read before ranges, so cardTypeAttributesTable is complete
			// when each range looks its type up below.
			cardTypeAttributesList = root.getChildren("CardTypeAttributes");
			cardTypeAttributesIterator = cardTypeAttributesList.iterator();
			while (cardTypeAttributesIterator.hasNext()) {
				XMLElement cardTypeAttributes = cardTypeAttributesIterator.next();
				try {
					if (cardTypeAttributes.getAttribute("CardType") != null) {
						int cardType = cardTypeAttributes.getAttribute("CardType").getValueAsInt();
						cardTypeAttributesTable.put(new Integer(cardType), cardTypeAttributes.getAttributes());

						List<XMLAttribute> attributesList = cardTypeAttributes.getAttributes();
						Iterator<XMLAttribute> attributesIterator = attributesList.iterator();

						Map<String,String> maskingCRCMap = new HashMap<String,String>();
						while (attributesIterator.hasNext()) {
							XMLAttribute attribute = attributesIterator.next();
							String key = attribute.getName();
							// Only masking keys feed the CRC, so every other attribute can change
							// without affecting MaskingCRC.
							if (key.startsWith("Mask") || key.equals("SuppressLast") || key.equals("ClearTextPAN")) {
								String value = attribute.getValue();
								maskingCRCMap.put(key, value);
							} else if (key.equalsIgnoreCase("LoyaltyElligible")) {
								attribute.setName("LoyaltyEligible"); // auto-correct misspelling
							}
						}

						String maskFrom;
						// The masking keys are hashed in this fixed order, read from the map
						// rather than from the file, so reordering attributes in the XML leaves
						// the CRC unchanged. Changing the order here invalidates every stored
						// MaskingCRC.
						if ((maskFrom = maskingCRCMap.get("MaskFrom")) != null) {
							// CRC32.update(int) takes only the low eight bits, so card type 257
							// contributes the same byte as card type 1. The getBytes calls use the
							// platform default charset.
							maskingCRC.update(cardType);
							maskingCRC.update("MaskFrom".getBytes());
							maskingCRC.update(maskFrom.getBytes());
						}
						String maskTo;
						if ((maskTo = maskingCRCMap.get("MaskTo")) != null) {
							maskingCRC.update(cardType);
							maskingCRC.update("MaskTo".getBytes());
							maskingCRC.update(maskTo.getBytes());
						}

						String maskLast;
						if ((maskLast = maskingCRCMap.get("MaskLast")) != null) {
							maskingCRC.update(cardType);
							maskingCRC.update("MaskLast".getBytes());
							maskingCRC.update(maskLast.getBytes());
						}

						String suppressLast;
						if ((suppressLast = maskingCRCMap.get("SuppressLast")) != null) {
							maskingCRC.update(cardType);
							maskingCRC.update("SuppressLast".getBytes());
							maskingCRC.update(suppressLast.getBytes());
						}

						String clearTextPAN;
						if ((clearTextPAN = maskingCRCMap.get("ClearTextPAN")) != null) {
							maskingCRC.update(cardType);
							maskingCRC.update("ClearTextPAN".getBytes());
							maskingCRC.update(clearTextPAN.getBytes());
						}

						if (logging) {
							StringBuilder attributesListStr = new StringBuilder();
							attributesListStr.append('[');
							Iterator<XMLAttribute> attributesListIter = attributesList.iterator();
							while (attributesListIter.hasNext()) {
								XMLAttribute attribute = attributesListIter.next();
								attributesListStr.append("[Attribute: ").append(Utils.strictSanitizeString(attribute.getName())).append("=\"").append(Utils.strictSanitizeString(attribute.getValue())).append("\"").append("]");
								if (! attributesListIter.hasNext()) {
									attributesListStr.append(']').toString();
									break; // last item
								}
								attributesListStr.append(',').append(' ');
							}
							log.info("attributes set for card type " + cardType + ": " + attributesListStr);
						}
						
					} else if (cardTypeAttributes.getAttribute("MaskingCRC") != null) {
						// Parsed as hexadecimal, the form main prints, so "1A2B" is 6699.
						maskingCRCCheck = new Long(Long.parseLong(cardTypeAttributes.getAttribute("MaskingCRC").getValue(), 16));
					} else {
						log.error("invalid card type attributes - " + XMLFactory.createXMLOutputter().outputString(cardTypeAttributes));
					}
				} catch (Exception e) {
					log.error("invalid card type attributes in " + XMLFactory.createXMLOutputter().outputString(cardTypeAttributes) + " - " + e.getClass() + ": " + e.getMessage());
	            }
			}

			tenderAttributesList = root.getChildren("TenderAttributes");
			tenderAttributesIterator = tenderAttributesList.iterator();
			while (tenderAttributesIterator.hasNext()) {
				XMLElement tenderAttributes = tenderAttributesIterator.next();
				try {
					String tender = tenderAttributes.getAttributeValue("Tender");
					if (tender != null) {
						tenderAttributesTable.put(tender, tenderAttributes.getAttributes());

						List<XMLAttribute> attributesList = tenderAttributes.getAttributes();
						Iterator<XMLAttribute> attributesIterator = attributesList.iterator();

						while (attributesIterator.hasNext()) {
							XMLAttribute attribute = attributesIterator.next();
							if (attribute.getName().equalsIgnoreCase("LoyaltyElligible")) {
								attribute.setName("LoyaltyEligible"); // auto-correct misspelling
							}
						}

						if (logging) {
							StringBuilder attributesListStr = new StringBuilder();
							attributesListStr.append('[');
							Iterator<XMLAttribute> attributesListIter = attributesList.iterator();
							while (attributesListIter.hasNext()) {
								XMLAttribute attribute = attributesListIter.next();
								attributesListStr.append("[Attribute: ").append(Utils.strictSanitizeString(attribute.getName())).append("=\"").append(Utils.strictSanitizeString(attribute.getValue())).append("\"").append("]");
								if (! attributesListIter.hasNext()) {
									attributesListStr.append(']').toString();
									break; // last item
								}
								attributesListStr.append(',').append(' ');
							}
							log.info("attributes set for tender " + tender + ": " + attributesListStr);
						}
					} else {
						log.error("invalid tender attributes - " + XMLFactory.createXMLOutputter().outputString(tenderAttributes));
					}
				} catch (Exception e) {
					log.error("invalid tender attributes in " + XMLFactory.createXMLOutputter().outputString(tenderAttributes) + " - ", e);
	            }
			}

			xmlRanges = root.getChildren("Range");
			rangeIterator = xmlRanges.iterator();
			// Successful ranges are numbered from 1. getIndex() - 1 is used as a position in
			// ranges during merging, and the lower index wins in getCardRange(EPSCard).
			int count = 0;
			while (rangeIterator.hasNext()) {
				String match = null;
				String startPAN = null;
				String endPAN = null;
				String name = null;
				String cardTypeAttr = null;
				String coreAttr = null;
				try {
					XMLElement range = rangeIterator.next();
					match = range.getAttributeValue("Match");
					startPAN = range.getAttributeValue("Start");
					endPAN = range.getAttributeValue("End");
					name = range.getAttributeValue("Name");
					cardTypeAttr = range.getAttributeValue("CardType");
					coreAttr = range.getAttributeValue("Core");

					String lookupKey= null;
					if ((startPAN != null) && (endPAN != null)) {
			 			lookupKey = startPAN + "--" + endPAN;
			 			if (match != null) {
			 				lookupKey += "--" + match;
			 			}
					} else if (match != null) {
			 			lookupKey = match;
					}
					if (lookupKey != null) {
						// The key is stored before CardType and Core are parsed, so a range
						// rejected by the parse below still has its entry in rangeTable.
						rangeTable.put(lookupKey, range.getAttributes());
					}

					// Both attributes are required: a missing or non-numeric value throws, and the
					// range is logged and skipped.
					int cardType = Integer.parseInt(cardTypeAttr);
					int core = Integer.parseInt(coreAttr);

					if (logging) {
						if (startPAN != null) {
							log.info("Card Range: " + startPAN + "-" + endPAN + (match != null ? "/<" + match + ">" : "") +
								" \"" + name + "\" card type " + cardType + (core != 0 ? " core override " + core : ""));
						} else if (match != null) {
							log.info("Card Range: <" + match + "> \"" + name + "\" card type " + cardType + (core != 0 ? " core override " + core : ""));
						}
					}

					CardRange cardRange = new CardRange(++count, match, startPAN, endPAN, name, core, cardType);
					List<XMLAttribute> attributes = cardTypeAttributesTable.get(new Integer(cardType));
					if (attributes != null) {
						cardRange.setAttributes(attributes);

						// Ranges add to the CRC only once some card type has hashed a masking key;
						// while the value is still 0, nothing is added.
						if (maskingCRC.getValue() != 0L) {
							Iterator<XMLAttribute> attributesIterator = attributes.iterator();
							Map<String,String> maskingCRCMap = new HashMap<String,String>();
							while (attributesIterator.hasNext()) {
								XMLAttribute attribute = attributesIterator.next();
								String key = attribute.getName();
								if (key.startsWith("Mask") || key.equals("SuppressLast") || key.equals("ClearTextPAN")) {
									maskingCRCMap.put(key, attribute.getValue());
									// The loop stops at the first masking attribute, so at most
									// one of the five blocks below runs for each range.
									break;
								}
							}

							// Each block hashes the range's identity: Match if present, otherwise
							// Start and End, then Name. Renaming a range whose card type has
							// masking therefore changes the CRC.
							if (maskingCRCMap.get("MaskFrom") != null) {
								if (match != null) {
									maskingCRC.update(match.getBytes());
								} else {
									if (startPAN != null) {
										maskingCRC.update(startPAN.getBytes());
									}
									if (endPAN != null) {
										maskingCRC.update(endPAN.getBytes());
									}
								}
								if (name != null) {
									maskingCRC.update(name.getBytes());
								}
							}
							if (maskingCRCMap.get("MaskTo") != null) {
								if (match != null) {
									maskingCRC.update(match.getBytes());
								} else {
									if (startPAN != null) {
										maskingCRC.update(startPAN.getBytes());
									}
									if (endPAN != null) {
										maskingCRC.update(endPAN.getBytes());
									}
								}
								if (name != null) {
									maskingCRC.update(name.getBytes());
								}
							}

							if (maskingCRCMap.get("MaskLast") != null) {
								if (match != null) {
									maskingCRC.update(match.getBytes());
								} else {
									if (startPAN != null) {
										maskingCRC.update(startPAN.getBytes());
									}
									if (endPAN != null) {
										maskingCRC.update(endPAN.getBytes());
									}
								}
								if (name != null) {
									maskingCRC.update(name.getBytes());
								}
							}

							if (maskingCRCMap.get("SuppressLast") != null) {
								if (match != null) {
									maskingCRC.update(match.getBytes());
								} else {
									if (startPAN != null) {
										maskingCRC.update(startPAN.getBytes());
									}
									if (endPAN != null) {
										maskingCRC.update(endPAN.getBytes());
									}
								}
								if (name != null) {
									maskingCRC.update(name.getBytes());
								}
							}

							if (maskingCRCMap.get("ClearTextPAN") != null) {
								if (match != null) {
									maskingCRC.update(match.getBytes());
								} else {
									if (startPAN != null) {
										maskingCRC.update(startPAN.getBytes());
									}
									if (endPAN != null) {
										maskingCRC.update(endPAN.getBytes());
									}
								}
								if (name != null) {
									maskingCRC.update(name.getBytes());
								}
							}
						}
					}
					// The range is added before validation so the lookups in validateRange can
					// reach it. At that point ranges holds only it and earlier ranges.
					ranges.add(cardRange);
					validateRange(cardRange, logging);
				} catch (Exception e) {
					log.error("invalid card range - " +
						(match != null ? match : "null") + ", " +
						(startPAN != null ? startPAN : "null") + ", " +
						(endPAN != null ? endPAN : "null") + ", " +
						(name != null ? name : "null") + ", " +
						(cardTypeAttr != null ? cardTypeAttr : "null") + ", " +
						(coreAttr != null ? coreAttr : "null") + " - " + e);
				}
			}

			// Superseded entries are recorded only by key; they never enter ranges and never match
			// a lookup.
			xmlRanges = root.getChildren("SupersededRange");
			rangeIterator = xmlRanges.iterator();
			while (rangeIterator.hasNext()) {
				String match = null;
				String startPAN = null;
				String endPAN = null;
				try {
					XMLElement range = rangeIterator.next();
					match = range.getAttributeValue("Match");
					startPAN = range.getAttributeValue("Start");
					endPAN = range.getAttributeValue("End");

					String lookupKey= null;
					if ((startPAN != null) && (endPAN != null)) {
			 			lookupKey = startPAN + "--" + endPAN;
			 			if (match != null) {
			 				lookupKey += "--" + match;
			 			}
					} else if (match != null) {
			 			lookupKey = match;
					}
					if (lookupKey != null) {
						supersededRangeTable.put(lookupKey, range.getAttributes());
					}
				} catch (Exception e) {
					log.error("invalid superseded card range - " +
						(match != null ? match : "null") + ", " +
						(startPAN != null ? startPAN : "null") + ", " +
						(endPAN != null ? endPAN : "null") + ", " + " - " + e);
				}
			}

			// Overrides apply only when masking attributes exist, a MaskingCRC is given, and it
			// equals the computed value. A file without masking keys yields 0 and leaves them off.
			maskingOverridesEnabled.set((
				maskingCRC.getValue() != 0L) && 
				((maskingCRCCheck != null)) && 
				(maskingCRCCheck.longValue() == maskingCRC.getValue()));

			if (logging) {
				if (maskingCRC.getValue() != 0L) {
					if (maskingCRCCheck == null) {
						log.error("MaskingCRC not set");
					} else if (maskingCRCCheck.longValue() != maskingCRC.getValue()) {
						log.error("MaskingCRC invalid");
					} else {
						log.info("MaskingCRC matches");
					}
					if (! maskingOverridesEnabled.booleanValue()) {
						log.error("Masking overrides ignored");
					}
				} else {
					log.info("no masking overrides set");
				}
			}

		} catch (XMLException e) {
			log.error("XML formatting error or IO error in CardRange XML file - " + e.getClass() + ": " + e.getMessage());
			throw new IIOException("Invalid File Format", e);
		}
		
		// This is reached only after a successful parse, because an XMLException throws before the
		// file is registered.
		loadedFiles.put(rangeFile.getPath(), this);
		return maskingCRC;
	}

	/**
	 * Clear down the data structures supporting card range
	 * processing. This is used before processing is needed to be
	 * carried out for a completely different purpose, for
	 * example when the new card range file is read to check for
	 * updates to the existing card range file. 
	 */
	private void clearTables() {
		this.ranges = new ArrayList<CardRange>();
		this.rangeTable = new Hashtable<String,List<XMLAttribute>>();
		this.tenderAttributesTable = new Hashtable<String,List<XMLAttribute>>();
		this.cardTypeAttributesTable = new Hashtable<Integer,List<XMLAttribute>>();
		// This sets the shared flag rather than replacing it, so builders holding the same object
		// see false too.
		this.maskingOverridesEnabled.set(false);
	}

	/**
	 * Check a new card range file against the existing card range
	 * file. The existing file is used as the master copy for merge
	 * purposes.
	 */
	private File updateCardRangeFile(File oldFile, File newFile) throws IOException {
		log.info("analysing updated card range file - " + newFile.getName());
		// The new file is loaded first and its tables are captured by reference. clearTables then
		// swaps in fresh maps, leaving the captured ones intact for the comparison.
		loadCardRange(newFile.toURI().toURL());

		boolean newFileCRCOK = this.maskingOverridesEnabled.booleanValue();
		Map<String,List<XMLAttribute>> newRangeTable = rangeTable;
		// clearTables does not replace this map, so it also receives the SupersededRange entries
		// of every later load in this merge.
		Map<String,List<XMLAttribute>> supersededRangeTable = this.supersededRangeTable;
		Map<Integer,List<XMLAttribute>> newCardTypeAttributesTable = cardTypeAttributesTable;
		Map<String,List<XMLAttribute>> newTenderAttributesTable = tenderAttributesTable;

		clearTables();

		log.info("analysing existing card range file - " + oldFile.getName());
		loadCardRange(oldFile.toURI().toURL());

		boolean oldFileCRCOK = this.maskingOverridesEnabled.booleanValue();
		List<CardRange> oldRanges = ranges;
		Map<String,List<XMLAttribute>> oldRangeTable = rangeTable;
		Map<Integer,List<XMLAttribute>> oldCardTypeAttributesTable = cardTypeAttributesTable;
		Map<String,List<XMLAttribute>> oldTenderAttributesTable = tenderAttributesTable;

		clearTables();

		// Renaming the .update file keeps it from being picked up again on the next start. The
		// rest of the merge reads the renamed copy.
		newFile = rename(newFile, newFile.getName() + "." + timestamp);

		// The editing helpers below work line by line and assume each entry sits on a single line.
		String[] lines = EFTLink.readTextFile(newFile).replaceAll("\r\n","\n").split("[\r\n]");
		for (int i=0 ; i<lines.length ; i++) {
			// Runs of whitespace fold to one space and spaces around '=' are dropped, so searches
			// such as End="4999 match whatever the file's layout.
			lines[i] = lines[i].replaceAll("\\s+", " ");
			lines[i] = lines[i].replaceAll("\\s*=\\s*", "=");
			// An indented line ends up indented by exactly two spaces. This is the indent
			// formatAttributes writes and the prefix checks near the end of the method expect,
			// e.g. "  <SupersededRange ".
			if (lines[i].startsWith(" ")) {
				lines[i] = " " + lines[i];
			}
		}

		// Comment out lines
 		boolean inComment = false;
		// Inside XML comments every '<' becomes '<Commented', so commented-out entries no longer
		// match '<Range ' or '<CardTypeAttributes ' in the searches below. The marker is removed
		// again before writing.
		for (int i=0 ; i<lines.length ; i++) {
			if (inComment) {
 				int closeComment = lines[i].indexOf("-->");
 				if (closeComment >= 0) {
 					String tail = lines[i].substring(closeComment);
 					String commentedText = lines[i].substring(0, closeComment);
 					commentedText = commentedText.replaceAll("<", "<Commented");
 					lines[i] = commentedText + tail;
 					inComment = false;
 				} else {
 					lines[i] = lines[i].replaceAll("<", "<Commented");
 				}
 			} else {
	 			int openComment = lines[i].indexOf("<!--");
	 			if (openComment >= 0) {
	 				int closeComment = lines[i].indexOf("-->");
	 				if (closeComment >= 0) {
	 					// The opening '<!--' itself is kept outside the rewritten part so the
	 					// comment stays a comment.
	 					String head = lines[i].substring(0, openComment+4);
	 					String tail = lines[i].substring(closeComment);
	 					String commentedText = lines[i].substring(openComment+4, closeComment);
	 					commentedText = commentedText.replaceAll("<", "<Commented");
	 					lines[i] = head + commentedText + tail;
	 				} else {
	 					String head = lines[i].substring(0, openComment+4);
	 					String commentedText = lines[i].substring(openComment+4);
	 					commentedText = commentedText.replaceAll("<", "<Commented");
	 					lines[i] = head + commentedText;
	 					inComment = true;
	 				}
	 			}
	 		}
		}

		String insertPoint = "";
		// Keys are visited in sorted order. An entry missing from the new file is placed after the
		// previous key that does exist, or after the first entry of its type when none precedes
		// it.
		Iterator<String> oldTenderIterator = new TreeSet<String>(oldTenderAttributesTable.keySet()).iterator();
		while (oldTenderIterator.hasNext()) {
			String tender = oldTenderIterator.next();
			List<XMLAttribute> oldTenderAttributes = oldTenderAttributesTable.get(tender);
 			List<XMLAttribute> newTenderAttributes = newTenderAttributesTable.get(tender);
 			if (newTenderAttributes == null) {
 				log.info("adding Tender " + (formatAttributes("TenderAttributes", oldTenderAttributes).trim()) + " after Tender " + insertPoint);
 				newTenderAttributes = oldTenderAttributes;
				// Added entries do not become the insertion point, because continue skips the
				// update. Two missing keys in a row therefore both go after the same anchor and
				// end up reversed: missing B and C after A give A, C, B.
				lines = addAttributes(lines, "Tender", AFTER, insertPoint, newTenderAttributes);
				continue;
			} else {
				boolean changed = false;

				// Values from the existing file win over the new file, and the key attribute
				// itself is skipped. Attributes found only in the new file are kept.
				for (int i=0 ; i<oldTenderAttributes.size() ; i++) {
					String name = oldTenderAttributes.get(i).getName();
					if (! name.equals("Tender")) {
						String oldValue = oldTenderAttributes.get(i).getValue();
						boolean found = false;
						// Names are compared exactly, and only the first new attribute with that
						// name is considered.
						for (int j=0 ; (j<newTenderAttributes.size() && !found) ; j++) {
							if (name.equals(newTenderAttributes.get(j).getName())) {
								found = true;
								String newValue = newTenderAttributes.get(j).getValue();
	 							if (! oldValue.equals(newValue)) {
	 								log.info("merging Tender " + tender + " attribute " + name + " " + newValue + "->" + oldValue);
	 								newTenderAttributes.get(j).setValue(oldValue);
	 								changed = true;
	 							} else {
	 								log.debug("Tender " + tender + " attribute " + name + "=\"" + oldValue + "\" matches");
	 							}
	 						}
	 					}
						if (! found) {
							log.info("adding Tender " + tender + " attribute " + name + " " + oldValue);
 							newTenderAttributes.add(XMLFactory.createXMLAttribute(name, oldValue));
 							changed = true;
 						}
	 				}
	 			}

	 			if (changed) {
	 				lines = updateAttributes(lines, "Tender", tender, newTenderAttributes);
				}
			}
			insertPoint = tender;
		}
		
		insertPoint = "";
		Iterator<Integer> oldCardTypeIterator = new TreeSet<Integer>(oldCardTypeAttributesTable.keySet()).iterator();
		while (oldCardTypeIterator.hasNext()) {
			Integer cardType = oldCardTypeIterator.next();
			List<XMLAttribute> oldCardTypeAttributes = oldCardTypeAttributesTable.get(cardType);
 			List<XMLAttribute> newCardTypeAttributes = newCardTypeAttributesTable.get(cardType);
 			if (newCardTypeAttributes == null) {
 				log.info("adding CardType " + (formatAttributes("CardTypeAttributes", oldCardTypeAttributes).trim()) + " after CardType " + insertPoint);
 				newCardTypeAttributes = oldCardTypeAttributes;
				lines = addAttributes(lines, "CardType", AFTER, insertPoint, newCardTypeAttributes);
				continue;
			} else {
				boolean changed = false;

				for (int i=0 ; i<oldCardTypeAttributes.size() ; i++) {
					String name = oldCardTypeAttributes.get(i).getName();
					// Forced flags are never carried over from the existing file, and neither is
					// the key.
					if (! (name.equals("CardType") || name.endsWith("Forced"))) {
						String oldValue = oldCardTypeAttributes.get(i).getValue();
						boolean found = false;
						for (int j=0 ; (j<newCardTypeAttributes.size() && !found) ; j++) {
							if (name.equals(newCardTypeAttributes.get(j).getName())) {
								found = true;
								String newValue = newCardTypeAttributes.get(j).getValue();
	 							if (! oldValue.equals(newValue)) {
	 								// The new file's value is kept only when the attribute right
	 								// after it in the new list is <name>Forced="true". A Forced
	 								// flag placed anywhere else has no effect.
	 								if ((j < newCardTypeAttributes.size()-1) &&
	 									newCardTypeAttributes.get(j+1).getName().equals(name + "Forced") &&
	 									newCardTypeAttributes.get(j+1).getValue().equals("true")) {
	 										log.info("forcing CardType " + cardType + " " + name + " " + newValue);
	 										// newValue forced
	 										changed = true;
	 								} else {
		 								log.info("merging CardType " + cardType + " " + name + " " + newValue + "->" + oldValue);
	 									newCardTypeAttributes.get(j).setValue(oldValue);
	 									changed = true;
	 								}
	 							} else {
	 								log.debug("CardType " + cardType + " " + name + "=\"" + oldValue + "\" matches");
	 							}
	 						}
	 					}
						if (! found) {
							log.info("adding CardType " + cardType + " " + name + " " + oldValue);
 							newCardTypeAttributes.add(XMLFactory.createXMLAttribute(name, oldValue));
 							changed = true;
 						}
	 				}
	 			}

	 			if (changed) {
	 				lines = updateAttributes(lines, "CardType", "" + cardType, newCardTypeAttributes);
				}
			}
			insertPoint = "" + cardType;
		}

		insertPoint = "";
		for (int i=0 ; i<oldRanges.size() ; i++) {
			CardRange range = oldRanges.get(i);

			String secondaryMatch="";
			String rangeId;
			if  ((range.getStartPAN() != null) && (range.getEndPAN() != null)) {
 					rangeId = range.getStartPAN() + "--" + range.getEndPAN();
 					if (range.getMatch() != null) {
 						secondaryMatch = range.getMatch();
 						rangeId += "--" + secondaryMatch;
 					}
 				} else if (range.getMatch() != null) {
 					rangeId = range.getMatch();
 				} else {
 					log.error("invalid range #" + i);
 					continue;
 			}

			List<XMLAttribute> oldRangeAttributes = oldRangeTable.get(rangeId);

 			// An existing range listed as SupersededRange in the new or the existing file is not
 			// merged. It is appended after the last line as an XML comment, which XML allows after
 			// the root end tag.
 			if (supersededRangeTable.get(rangeId) != null) {
				log.info("range " + rangeId + " superseded");
 				// superseded Card Range - comment out and keep at the end of the file for reference
 				String newLine = "<!-- " + formatAttributes("CommentedRange", oldRangeAttributes) + " superseded " + timestamp +" -->";
 				String[] temp = lines;
 				lines = new String[temp.length + 1];
				for (int j=0 ; j<temp.length ; j++) {
 					lines[j] = temp[j];
 				}
				lines[temp.length] = newLine;
			} else {
 				List<XMLAttribute> newRangeAttributes = newRangeTable.get(rangeId);
				// A range found only in the existing file must be inserted where lookups still
				// reach it before any wider range. The current lines are reloaded to find that
				// spot.
				if (newRangeAttributes == null) {
					log.info("creating/analysing temporary range file to find insertion point for " + rangeId);

					// write the current lines to a temp file and load it to find the insertion point

					File tempFile = new File(EFTLink.TMP(), "TempCardRange.xml");
					storeToFile(tempFile, lines);
					// This load replaces ranges with the file as edited so far, so the positions
					// below refer to the new layout, including earlier inserts.
					loadCardRange(tempFile.toURI().toURL(), NO_LOGGING); // true: log for debugging, false: not to log
					boolean insertAfter = AFTER;

					if ((range.getStartPAN() != null) && (range.getEndPAN() != null)) {
 						String startPAN = range.getStartPAN();
						String endPAN = range.getEndPAN();
						// Start and End are padded to equal length so every number between them
						// can be tried: Start "400000" with End "4999" becomes End "499999".
						if (startPAN.length() > endPAN.length()) {
							int padding = startPAN.length()-endPAN.length();
							for (int j=0 ; j<padding ; j++) {
								endPAN += "9";
 							}
						} else if (range.getStartPAN().length() < range.getEndPAN().length()) {
							int padding = endPAN.length()-startPAN.length();
							for (int j=0 ; j<padding ; j++) {
								startPAN += "0";
 							}
						}

						long start = Long.parseLong(startPAN);
						long end = Long.parseLong(endPAN);

						// Positions are 0-based (index - 1). highestMatch of -1 marks a failed
						// lookup.
						int highestMatch = -1;
						int secondHighestMatch = 0;
						int lowestMatch = 9999;

						// This makes one lookup per number, each scanning ranges linearly, so
						// 400000 to 499999 is 100,000 lookups.
						for (long j=start ; j<=end ; j++) {
							CardRange cardRange = getCardRange("" + j, secondaryMatch, NO_LOGGING);
							if (cardRange == null) {
								log.error("failed lookup on " + j);
								highestMatch = -1;
								break;
							} else {
								int index = cardRange.getIndex() - 1;
								if (index > highestMatch) {
									secondHighestMatch = highestMatch;
									highestMatch = index;
								} else if ((index < highestMatch) && (index > secondHighestMatch)) {
					 				secondHighestMatch = index;
					 			}
					 			if (index < lowestMatch) {
					 				lowestMatch = index;
					 			}
							}
						}

						if (highestMatch >= 0) {
							// Every number fell into one existing range, so the new range is
							// narrower and must come before it. It goes after the last earlier
							// range whose Start sorts at or below its own, or before the first
							// range.
							if (highestMatch == lowestMatch) {
								CardRange insertPointRange = null;
								for (int j=highestMatch-1 ; j>=0 ; j--) {
									CardRange cardRange = ranges.get(j);
									String checkPAN = cardRange.getStartPAN();
									// compareTo is lexicographic, so "5" sorts after "40000".
									if ((checkPAN != null) && (checkPAN.compareTo(startPAN) <= 0)) {
										insertPointRange = cardRange;
										insertAfter = AFTER;
										break;
									}
								}
								if (insertPointRange == null) {
									insertPointRange = ranges.get(0);
									insertAfter = BEFORE;
								}
								insertPoint = insertPointRange.getStartPAN() + "--" + insertPointRange.getEndPAN();
								if (insertPointRange.getMatch() != null) {
									insertPoint += "--" + insertPointRange.getMatch();
								}
	
								log.info("self-contained range, to be inserted " + (insertAfter ? "after" : "before") + " " + insertPoint);

							} else {
								// fills a gap between ranges - probably a new catchall
								CardRange insertPointRange = null;
								// The numbers hit several ranges. The new range goes before the
								// first range between the two highest hits whose Start sorts at or
								// above its own, otherwise right after the second-highest hit.
								for (int j=secondHighestMatch+1 ; j<highestMatch ; j++) {
									CardRange cardRange = ranges.get(j);
									String checkPAN = cardRange.getStartPAN();
									if ((checkPAN != null) && (checkPAN.compareTo(startPAN) >= 0)) {
										insertPointRange = cardRange;
										insertAfter = BEFORE;
										break;
									}
								}
								if (insertPointRange == null) {
									insertPointRange = ranges.get(secondHighestMatch);
									insertAfter = AFTER;
								}
								insertPoint = insertPointRange.getStartPAN() + "--" + insertPointRange.getEndPAN();
								if (insertPointRange.getMatch() != null) {
									insertPoint += "--" + insertPointRange.getMatch();
								}

								log.info("catchall range, to be inserted " + (insertAfter ? "after" : "before") + " " + insertPoint);
							} 
						} else {
							// no match - add to the end of the list
							log.warn("failed to establish insertion point by card range analysis - adding to the end of the list");
							// ranges must not be empty here.
							CardRange insertPointRange = ranges.get(ranges.size()-1);
							insertAfter = AFTER;
							if ((insertPointRange.getStartPAN() != null) && (insertPointRange.getEndPAN() != null)) {
								insertPoint = insertPointRange.getStartPAN() + "--" + insertPointRange.getEndPAN();
								if (insertPointRange.getMatch() != null) {
									insertPoint += "--" + insertPointRange.getMatch();
								}
							} else if  (insertPointRange.getMatch() != null) {
								insertPoint = insertPointRange.getMatch();
							}
						}
						newRangeAttributes = oldRangeAttributes;
	 					lines = addRange(lines, insertAfter, insertPoint, newRangeAttributes);

	 				} else if (range.getMatch() != null) {
 						// A Match-only range is placed before whichever range currently claims a
 						// sample string built from its regex.
 						String lookup = regexExample(range.getMatch());
 						CardRange cardRange = getCardRange(lookup, null, NO_LOGGING);
						if (cardRange != null) {
							insertPoint = cardRange.getMatch();
							insertAfter = BEFORE;
							log.info("name range, to be inserted " + (insertAfter ? "after" : "before") + " " + insertPoint);

						} else {
							// no match - add to the end of the list
							log.error("failed to establish insertion point by card range analysis on <" + lookup + "> - adding to the end of the list");
							CardRange insertPointRange = ranges.get(ranges.size()-1);
							insertAfter = AFTER;
							if ((insertPointRange.getStartPAN() != null) && (insertPointRange.getEndPAN() != null)) {
								insertPoint = insertPointRange.getStartPAN() + "--" + insertPointRange.getEndPAN();
								if (insertPointRange.getMatch() != null) {
									insertPoint += "--" + insertPointRange.getMatch();
								}
							} else if  (insertPointRange.getMatch() != null) {
								insertPoint = insertPointRange.getMatch();
							}
						}
						newRangeAttributes = oldRangeAttributes;
	 					lines = addRange(lines, insertAfter, insertPoint, newRangeAttributes);
					} else {
						log.error("invalid range #" + i + " with no start/end or match keys");
					}

					// The temporary load's tables are discarded so they are not mistaken for
					// either file's.
					clearTables();

				} else {
					boolean changed = false;

					for (int j=0 ; j<oldRangeAttributes.size() ; j++) {
						String name = oldRangeAttributes.get(j).getName();
						// The key attributes and Name stay as they are in the new file.
						if (! (name.equals("Match") || name.equals("Start") || name.equals("End") || name.equals("Name"))) { // Name can be updated
							String oldValue = oldRangeAttributes.get(j).getValue();
							boolean found = false;
							for (int k=0 ; (k<newRangeAttributes.size() && !found) ;k++) {
								if (name.equals( newRangeAttributes.get(k).getName())) {
									found = true;
									String newValue = newRangeAttributes.get(k).getValue();
									if (! oldValue.equals(newValue)) {
										log.info("merging Range " + rangeId + " attribute " + name + " " + newValue + "->" + oldValue);
										newRangeAttributes.get(k).setValue(oldValue);
										changed = true;
									} else {
										log.debug("Range " + rangeId + " attribute " + name + "=\"" + oldValue + "\" matches");
									}
								}
							}
							if (! found) {
								log.info("adding Range " + rangeId + " attribute " +  name + " " + oldValue);
								newRangeAttributes.add(XMLFactory.createXMLAttribute(name, oldValue));
								changed = true;
							}
	 					}
	 				}

					if (changed) {
						lines = updateRange(lines, rangeId, newRangeAttributes);
					}
					insertPoint = rangeId;
				}
			}
		}

		for (int i=0 ; i<lines.length ; i++) {
			lines[i] = lines[i].replaceAll("<Commented", "<");
		}

		// remove superseded entries - new ones are commented out
		int count=0;
		String[] temp = new String[lines.length];
		for (int i=0 ; i<lines.length ; i++) {
			// Only lines that begin with the element are removed, so a SupersededRange inside a
			// comment stays.
			if (! lines[i].startsWith("  <SupersededRange ")) {
				temp[count++] = lines[i];
			}
		}
		lines = new String[count];
		for (int i=0 ; i<lines.length ; i++) {
			lines[i] = temp[i];
		}

		// remove "Forced" keys
		for (int i=0 ; i<lines.length ; i++) {
			if (lines[i].startsWith("  <CardTypeAttributes ") && 
				(lines[i].indexOf("Forced=\"") > 0)){
				// This removes one name="value" pair whose name ends in Forced, from the space
				// before the name to the closing quote of the value. For example, '
				// MaskLastForced="true"' is removed from '  <CardTypeAttributes ... MaskLast="4"
				// MaskLastForced="true" />'. Only the first such pair on a line is removed.
				int mid = lines[i].indexOf("Forced=\"");
				int end = lines[i].indexOf("\"", mid + 8) + 1;
				int start = lines[i].substring(0, mid).lastIndexOf(" ");
				lines[i] = lines[i].substring(0, start) + lines[i].substring(end);
			} 
		}
			
		// update card range file
		File mergedFile = new File(oldFile.getParentFile(), oldFile.getName());
		// The existing file is kept as .backup.<timestamp>, the merged text takes its name, and a
		// copy is written as .merge.<timestamp>.
		File mergedFileCopy = new File(oldFile.getParentFile(), oldFile.getName() + ".merge." + timestamp);
		rename(oldFile, oldFile.getName() + ".backup." + timestamp);
		storeToFile(mergedFile, lines);

		// The CRC is recomputed only when both inputs had a valid MaskingCRC. If the merge changed
		// any hashed value, the stored CRC is rewritten so overrides stay enabled.
		if (oldFileCRCOK && newFileCRCOK) {
			log.info("Rechecking masking CRC");
			CRC32 maskingCRC = loadCardRange(mergedFile.toURI().toURL(), NO_LOGGING); // true: log for debugging, false: not to log
			if (! maskingOverridesEnabled.booleanValue()) {
				String updatedCRC = Long.toHexString(maskingCRC.getValue()).toUpperCase();
				log.info("updating masking CRC");
				
				for (int i=0 ; i < lines.length ; i++) {
					// Only the first MaskingCRC line is replaced, as a whole line with the
					// two-space indent.
					if (lines[i].indexOf("<CardTypeAttributes MaskingCRC") >= 0) {
						lines[i] = "  <CardTypeAttributes MaskingCRC=\"" + updatedCRC + "\" />";
						break;
					}
				}

				storeToFile(mergedFile, lines);
			}
			clearTables();
		}

		storeToFile(mergedFileCopy, lines);

		return mergedFile;
	}

	/**
	 * These are passed as insertAfter: AFTER (true) places the new line after the found line.
	 */
	private static boolean AFTER = true;
	private static boolean BEFORE = false;

	/**
	 * Update the card ranges file, adding attributes from an XML
	 * file already in a list of attributes. This is used to compare
	 * the existing card range file to any new card range file.
	 *
	 * @param lines The content of the existing card range file as an indexed list of Strings.
	 * @param type The type of the attributes being added (CardType or Tender).
	 * @param insertAfter The direction for inserting.
	 * @param insertPoint The point to insert.
	 * @param attributeList The new attributes to add to the card range file.
	 *
	 * @return The updated card range file content.
	 */
	private String[] addAttributes(
		String[] lines,
		String type,
		boolean insertAfter,
		String insertPoint,
		List<XMLAttribute> attributeList) {
 		
 		String newLine = formatAttributes(type + "Attributes", attributeList) + " <!-- patched " + timestamp + " -->";

 		for (int i=0 ; i<lines.length ; i++) {
 			// Matching is by prefix, so the key "1" also matches a line for CardType="12",
 			// whichever comes first, and an empty insertPoint matches the first entry of the type.
 			// If no line matches, lines come back unchanged and the entry is not added.
 			if (lines[i].indexOf("<" + type + "Attributes " + type + "=\"" + insertPoint) >= 0) {
 				String[] temp = lines; 				
 				lines = new String[temp.length + 1];
				for (int j=0 ; j<i ; j++) {
 					lines[j] = temp[j];
 				}
				if (insertAfter) {
 					lines[i] = temp[i];
 					lines[i+1] = newLine;
 				} else {
 					lines[i] = newLine;
 					lines[i+1] = temp[i];
 				}
				for (int j=i+2 ; j<lines.length ; j++) {
 					lines[j] = temp[j-1];
 				}
				break;
 			}
 		}
 		return lines;
 	}

	/**
	 * Replace a line in the card ranges file with an XML file
	 * that's already in a list of attributes. This is used to update
	 * the existing card range file with changes in any new card range file.
	 *
	 * @param lines The content of the existing card range file as an indexed list of Strings.
	 * @param type The type of the set of attributes being updated (CardType or Tender).
	 * @param key The card type or Tender key.
	 * @param attributeList The ordered attributes for the entry.
	 *
	 * @return The updated card range file content.
	 */
	private String[] updateAttributes(String[] lines, String type, String key, List<XMLAttribute> attributeList) {
 		
 		String newLine = formatAttributes(type + "Attributes", attributeList) + " <!-- patched " + timestamp + " -->";

		for (int i=0 ; i<lines.length ; i++) {
			// Matched on the whole key value.
			if (lines[i].indexOf("<" + type + "Attributes " + type + "=\"" + key + "\"") >= 0) {
 				lines[i] = newLine;
				break;
 			}
 		}
 		return lines;
 	}

	/**
	 * Update the card ranges file, inserting a range from an XML
	 * file already in a list of attributes. This is used to compare
	 * the existing card range file to any new card range file.
	 *
	 * @param lines The content of the existing card range file as an indexed list of Strings.
	 * @param insertAfter The direction for inserting.
	 * @param insertKey The key of the range at the insertion point.
	 * @param attributeList The ordered attributes for the entry.
	 *
	 * @return The updated card range file content.
	 */
	private String[] addRange(
		String[] lines,
		boolean insertAfter,
		String insertKey,
		List<XMLAttribute> attributeList) {
 		
 		String newLine = formatAttributes("Range", attributeList) + " <!-- patched " + timestamp + " -->";
 		int insertIndex = -1;
 		  		
		// The key is split into Start, End and an optional Match at the "--" separators, in the
		// form built in loadCardRange.
		int startEndDelimiter = insertKey.indexOf("--");
		if (startEndDelimiter >= 0) {
			String startPAN = insertKey.substring(0, startEndDelimiter);
			String secondaryMatch = null;
			String endPAN;
			String tail = insertKey.substring(startEndDelimiter+2);
			startEndDelimiter = tail.indexOf("--");
			if (startEndDelimiter >= 0) {
				endPAN = tail.substring(0, startEndDelimiter);
				secondaryMatch = tail.substring(startEndDelimiter+2);
			} else {
				endPAN = tail;
			}
 			for (int i=0 ; i<lines.length ; i++) {
	 			// A line is found only when Start is the first attribute after '<Range', or Match
	 			// is first for Match-only keys.
	 			if (lines[i].indexOf("<Range Start=\"" + startPAN) >= 0) {
	 				if ((lines[i].indexOf("End=\"" + endPAN) >= 0) && 
	 					((secondaryMatch == null) || (lines[i].indexOf("Match=\"" + secondaryMatch) >= 0))) {
	 						insertIndex = i;
	 						break;
	 				}
	 			}
 			}
 		} else {
	 		for (int i=0 ; i<lines.length ; i++) {
	 			if (lines[i].indexOf("<Range Match=\"" + insertKey) >= 0) {
	 				insertIndex = i;
	 				break;
	 			}
	 		}
 		}

 		// If no line matched, lines are returned unchanged and the range is not added.
 		if (insertIndex >= 0) {
			String[] temp = lines;
			lines = new String[temp.length + 1];
			for (int i=0 ; i<insertIndex ; i++) {
				lines[i] = temp[i];
			}
			if (insertAfter) {
				lines[insertIndex] = temp[insertIndex];
				lines[insertIndex+1] = newLine;
			} else {
				lines[insertIndex] = newLine;
				lines[insertIndex+1] = temp[insertIndex];
			}

			for (int i=insertIndex+2 ; i<lines.length ; i++) {
				lines[i] = temp[i-1];
			}
		}
		return lines;
	}

	/**
	 * Update an entry in the card ranges file using an XML file
	 * that's already in a list of attributes. This is used to update
	 * the existing card range file with changes in any new card range file.
	 *
	 * @param lines The content of the existing card range file as an indexed list of Strings.
	 * @param key The key of the range to update.
	 * @param attributeList The ordered attributes for the entry.
	 *
	 * @return The updated card range file content.
	 */
	private String[] updateRange(
		String[] lines,
		String key,
		List<XMLAttribute> attributeList) {

		String newLine = formatAttributes("Range", attributeList) + " <!-- patched " + timestamp + " -->";

		int startEndDelimiter = key.indexOf("--");
		if (startEndDelimiter >= 0) {
			String startPAN = key.substring(0, startEndDelimiter);
			String secondaryMatch = null;
			String endPAN = key.substring(startEndDelimiter+2);
			int matchDelimiter = endPAN.indexOf("--");
			if (matchDelimiter >= 0) {
				secondaryMatch = endPAN.substring(matchDelimiter+2);
				endPAN = endPAN.substring(0, matchDelimiter);
			}
 			for (int i=0 ; i<lines.length ; i++) {
	 			if (lines[i].indexOf("<Range Start=\"" + startPAN) >= 0) {
	 				if ((lines[i].indexOf("End=\"" + endPAN) >= 0) &&
	 					((secondaryMatch == null) || (lines[i].indexOf("Match=\"" + secondaryMatch) >= 0))) {
	 					lines[i] = newLine;
	 					break;
	 				}
	 			}
 			}
		} else {
	 		for (int i=0 ; i<lines.length ; i++) {
	 			if (lines[i].indexOf("<Range Match=\"" + key) >= 0) {
	 				lines[i] = newLine;
					break;
	 			}
	 		}
		}
		return lines;
	}

	/**
	 * Format a range of attributes from an XML file that's already
	 * in a list of attributes as a String. 
	 *
	 * @param element The type of the set of attributes.
	 * @param attributeList The ordered attributes for the entry.
	 *
	 * @return The formatted attributes.
	 */
	private String formatAttributes(String element, List<XMLAttribute> attributeList) {
		String newLine = "  <" + element;
		for (int i=0 ; i<attributeList.size() ; i++) {
			String name = attributeList.get(i).getName();
			String value = attributeList.get(i).getValue();
			newLine += " " + name + "=\"" + value + "\""; 
		}
		newLine += " />";
		// Every '&' is escaped unless the first one begins '&amp;', so Name="A&B" becomes
		// Name="A&amp;B". If an '&amp;' comes first, no '&' on the line is escaped.
		if ((newLine.indexOf("&")>0) && (newLine.indexOf("&")!=newLine.indexOf("&amp;"))) {
			newLine = newLine.replaceAll("&", "&amp;");
		}
		return newLine;
	}

	/**
	 * Get the current time stamp.
	 *
	 * @return The current time stamp in the format "yyMMdd-HHmmss".
	 */
	private String timestamp() {
		return new SimpleDateFormat("yyMMdd-HHmmss").format(new Date());
	}

	/**
	 * Get the decoded file path of a URL, or its raw path if it cannot be decoded.
	 */
	private static String filePath(URL url) {
		try {
			String path = url.toURI().getPath();
			return (path != null) ? path : url.getPath();
		} catch (URISyntaxException e) {
			return url.getPath();
		}
	}

	/**
	 * Rename a file in the same directory.
	 *
	 * @param from The file to be renamed.
	 * @param to The new name of the file.
	 *
	 * @return The file once it has been renamed.
	 */
	private File rename(File from, String to) {
		return rename(from, new File(from.getParentFile(), to));
	}

	/**
	 * Rename a file.
	 *
	 * @param from The file to be renamed.
	 * @param to The new path of the file.
	 *
	 * @return The file once it has been renamed.
	 */
	private File rename(File from, File to) {
		log.info("renaming " + from.getName() + " to " + to.getName());
		// Returns null when File.renameTo fails.
		if (from.renameTo(to)) {
			return to;
		} else {
			return null;
		}
	}

	/**
	 * Write data to a file.
	 *
	 * @param parentFile The directory of the file.
	 * @param childFile The name of the file.
	 * @param text The data to be written.
	 *
	 * @return The file to which the data was written.
	 */
	public File storeToFile(File parentFile, String childFile, Object text) throws IOException {
		return storeToFile(new File(parentFile, childFile), text);
	}

	/**
	 * Write data to a file.
	 *
	 * @param outFile The path to the file.
	 * @param text The data to be written.
	 *
	 * @return The file to which the data was written.
	 */
	public File storeToFile(File outFile, Object text) throws IOException {
		boolean overwritten = false;

 		String fileText;
 		// String arrays are joined with CRLF. An empty array throws, because element 0 is read
 		// first.
 		if (text instanceof String[]) {
 			String[] textArray = (String[]) text;
 			fileText = textArray[0];
 			for (int i=1 ; i<textArray.length ; i++) {
 				fileText = fileText + "\r\n" + textArray[i]; 
 			}
 		} else {
 			fileText = text.toString();
 		}

		// The existing file is deleted before writing, and FileWriter uses the platform default
		// charset.
		if (outFile.exists()) {
			if (outFile.delete()) {
				overwritten = true;
			}
		}
 		FileWriter writer = null;
 		try {
    		writer = new FileWriter(outFile);
    		writer.write(fileText);
 			if (overwritten) {
 				log.info("<" + outFile.getName() + "> updated");
 			} else {
 				log.info("<" + outFile.getName() + "> created");
 			}
 
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.info("error closing file <" + outFile + "> - " + e);
				}
			}
		}
 		return outFile;
 	}

 	/**
 	 * Gets the card range object associated with a specified <code>EPSCard</code>
 	 * based upon its associated PAN.
 	 *
 	 * @param card The card (<code>EPSCard</code>) to get the range for.
 	 *
 	 * @return The card range.
 	 */
	public CardRange getCardRange(final EPSCard card) {
		CardRange result = null;
		
		if (card != null) {
			String numberLookup = null;
			String aidLookup = null;
			String nameLookup = null;

			String pan = card.getPan();
			if (pan != null) {
				pan = pan.trim();
				// A PAN is used only if it begins with a digit. Otherwise Track 2 is tried, with
				// its leading ';' removed.
				if ((pan.length() > 0) && Character.isDigit(pan.charAt(0))) {
					numberLookup = pan;
				}
			}
			if (numberLookup == null) {
				String track2 = card.getTrack2();
				if (track2 != null) {
					track2 = track2.trim();
					if (track2.startsWith(";")) {
						track2 = track2.substring(1);
					}
					if ((track2.length() > 0) && Character.isDigit(track2.charAt(0))) {
						numberLookup = track2;
					}
				}
			}

			String aid = card.getApplicationID();
			if (aid != null) {
				aid = aid.trim();
				if (aid.length() > 0) {
					aidLookup = aid;
				}
			}

			String name = card.getName();
			if (name != null) {
				name = name.trim();
				if (name.length() > 0) {
					nameLookup = name;
				}
			}

			CardRange bestMatchRange = null;

			if (numberLookup != null) {
				// The card name is passed as the secondary match, so a range with a Match regex is
				// hit only when the name matches it.
				CardRange numberCardRange = getCardRange(numberLookup, nameLookup, LOGGING, "PAN");
				if (numberCardRange != null) {
					bestMatchRange = numberCardRange;
				}
			}

			// When several lookups hit, the lowest index (earliest in the file) wins; on an equal
			// index the earlier result is kept.
			if (aidLookup != null) {
				CardRange aidCardRange = getCardRange(aidLookup, nameLookup, LOGGING, "AID");
				if (aidCardRange != null) {
					if (bestMatchRange == null) {
						bestMatchRange = aidCardRange;
					} else if (aidCardRange.getIndex() != bestMatchRange.getIndex()) {
						log.debug("lower index takes precedence");
						if (aidCardRange.getIndex()  < bestMatchRange.getIndex()) {
							bestMatchRange = aidCardRange;
						}
					}
				}
			}

			if (nameLookup != null) {
				CardRange nameCardRange = getCardRange(nameLookup, null, LOGGING, "Circuit");
				if (nameCardRange != null) {
					if (bestMatchRange == null) {
						bestMatchRange = nameCardRange;
					} else if (nameCardRange.getIndex() != bestMatchRange.getIndex()) {
						log.debug("lower index takes precedence");
						if (nameCardRange.getIndex()  < bestMatchRange.getIndex()) {
							bestMatchRange = nameCardRange;
						}
					}
				}
			}
			
			result = bestMatchRange;
		}
		return result;
	}

	/**
	 * Gets the card range object associated with a <code>String</code>
	 * based upon its associated PAN.
	 *
	 * @param lookup The lookup <code>String</code> to get the range for.
	 *
	 * @return The card range.
	 */
	public CardRange getCardRange(final String lookup) {
		return getCardRange(lookup, null); 
	}

	/**
	 * Gets the card range object associated with a <code>String</code>
	 * based upon its associated PAN.
	 *
	 * @param lookup The lookup <code>String</code> to get the range for.
	 *
	 * @return The card range.
	 */
	public CardRange getCardRange(final String lookup, String secondaryMatch) {
		return getCardRange(lookup, secondaryMatch, LOGGING);
	}

	/**
	 * Gets the card range object associated with a <code>String</code>
	 * based upon its associated PAN.
	 *
	 * @param lookup The lookup <code>String</code> to get the range for.
	 *
	 * @return The card range.
	 */
	private CardRange getCardRange(final String lookup, final String secondaryMatch, boolean logging) {
		return getCardRange(lookup, secondaryMatch, logging, "");
	}

	/**
	 * Gets the card range object associated with a <code>String</code>
	 * based upon its associated PAN.
	 *
	 * @param lookup The lookup <code>String</code> to get the range for.
	 *
	 * @return The card range.
	 */
	private CardRange getCardRange(final String lookup, final String secondaryMatch, boolean logging, String lookupType) {
    	if ((lookup == null) || lookup.equals("")) {
        	return null;
    	}
    	
		if (ranges.size() == 0) {
			log.warn("no card ranges loaded, cannot process card details");
			return null;
		}
		
    	CardRange result = null;
    	String cardInfo = null;

		// "CardType:" is 9 characters and "Tender:" is 7. These lookups return a CardRange built
		// only to carry that entry's attributes, e.g. "CardType: 3".
		if (lookup.startsWith("CardType:")){
			try {
				int cardType = Integer.parseInt(lookup.substring(9).trim());
				List<XMLAttribute> attributes = cardTypeAttributesTable.get(new Integer(cardType));
				if (attributes != null) {
					result = new CardRange(lookup);
					result.setAttributes(attributes);
					cardInfo = "Dummy card <" + lookup + "> - Attributes: " + attributes;
				}
			} catch (Exception e) {
				log.error("failed to lookup " + lookup + " - " + e);
			}
		} else if (lookup.startsWith("Tender:")){
			try {
				String tender = lookup.substring(7).trim();
				List<XMLAttribute> attributes = tenderAttributesTable.get(tender);
				if (attributes != null) {
					result = new CardRange(lookup);
					result.setAttributes(attributes);
					cardInfo = "Dummy card <" + lookup + "> - Attributes: " + attributes;
				}
			} catch (Exception e) {
				log.error("failed to lookup " + lookup + " - " + e);
			}
		} else {
			String matchLookup = lookup;
			String rangeLookup = lookup;
			// Numeric matching stops at the first '#', '*' or '.', so "412345*" is compared as
			// "412345". Match-only ranges still see the full lookup.
			for (int i=0 ; i<lookup.length() ; i++) {
				if ("#*.".indexOf(lookup.charAt(i)) != -1) {
					rangeLookup = lookup.substring(0, i);
					break;
				}
			}

	      	for ( int i=0 ; i < ranges.size() ; i++ ){
				CardRange range = ranges.get(i);
				if (range.getStartPAN() != null && range.getEndPAN() != null) {
					// A lookup starting with one of those characters can match only Match-only
					// ranges.
					if (rangeLookup.equals("")){
	           			continue;
					}

					// Comparison uses the shorter length, so a short bound acts as a prefix. Start
					// "4000" and End "4999" accept "4123456789012345", since "4000" <= "4123" and
					// "4999" >= "4123".
					int startPANCheckLength = Math.min(range.getStartPAN().length(), rangeLookup.length());
					int endPANCheckLength = Math.min(range.getEndPAN().length(), rangeLookup.length());
	
		 			if (range.getStartPAN().substring(0, startPANCheckLength).compareTo(rangeLookup.substring(0, startPANCheckLength))<=0) {
	
		 				if (range.getEndPAN().substring(0, endPANCheckLength).compareTo(rangeLookup.substring(0, endPANCheckLength))>=0) {
			           		// the lookup is >= the range start and <= the range end, at least within the first digits checked
	
			           		if (range.getMatch() == null) {
								cardInfo = "Card " + lookupType + " in range #" + range.getIndex() +
									" " + range.getStartPAN() + "-" + range.getEndPAN() +
									" \"" + range.getName() + "\" card type " + range.getCardType() +
									(range.getCore() != 0 ? " core override " + range.getCore() : "");
								result = range;
								break;
			           		} else if ((secondaryMatch != null) && secondaryMatch.matches(range.getMatch())) {
								cardInfo = "Card " + lookupType + " in range #" + range.getIndex() +
									" " + range.getStartPAN() + "-" + range.getEndPAN() +
									"/<" + range.getMatch() + "> \"" + range.getName() + "\"" +
									" card type " + range.getCardType() + (range.getCore() != 0 ? " core override " + range.getCore() : "");
								result = range;
								break;
			           		}
		           		}
		 			}
	 			} else if (range.getMatch() != null) {
		 			// Match-only ranges test the whole lookup against the regex.
		 			if (matchLookup.matches(range.getMatch())){
			           	cardInfo = "Card " + lookupType + " in range #" + range.getIndex() + " <" + range.getMatch() + ">" +
					    	" \"" + range.getName() + "\" card type " + range.getCardType() + (range.getCore() != 0 ? " core override " + range.getCore() : "");
					    result = range;
	   					break;
	   				}
	 			}
	    	}
		}
		if (logging) {
			if (result != null) {
				log.info(cardInfo);
			} else {
	    		log.info("Card PAN/Circuit " + lookup + " not found in lookup table");
			}
		}
    	return result;
	}

	/**
	 * Checks that lookups on both bounds of a freshly added range reach it. It runs while the
	 * range is last in ranges, so any other hit points to ordering or overlap.
	 */
	public void validateRange(CardRange cardRange, boolean logging) {
		if (cardRange.getStartPAN() != null) {
	 		String startPAN = cardRange.getStartPAN();
			// Bounds are padded to eight digits, zeros for Start and nines for End, so "4000" and
			// "4999" become "40000000" and "49999999".
			if (startPAN.length() < 8) {
				startPAN += "00000000".substring(startPAN.length());
			}
			if (cardRange.getEndPAN() != null) {
		 		String endPAN = cardRange.getEndPAN();
				if (endPAN.length() < 8) {
					endPAN += "99999999".substring(endPAN.length());
				}

				// A sample string built from the range's own Match regex stands in for the card
				// name.
				String secondaryMatch = regexExample(cardRange.getMatch());

				CardRange startCheck = getCardRange(startPAN, secondaryMatch, NO_LOGGING);
				if (startCheck == null) {
					log.error("failed to find card range for <" + startPAN + ">" + 
						(secondaryMatch != null ? "/" + secondaryMatch : "") + " match, even though it has just been created");
				} else {
					CardRange endCheck = getCardRange(endPAN, secondaryMatch, NO_LOGGING);
					if (endCheck == null) {
						log.error("failed to find card range for <" + cardRange.getEndPAN() + ">" + 
							(secondaryMatch != null ? "/" + secondaryMatch : "") + " match, even though it has just been created");
					} else {
						// If both bounds hit the same other range, this range is hidden inside
						// that earlier one.
						if (startCheck == endCheck) {
							if (startCheck == cardRange) {
								if (logging) {
									// only single match found = no errors
									log.debug("Range validated" + (secondaryMatch != null ? " (as \"" + secondaryMatch + "\")" : ""));
								}
							} else {
	 							// the range is inside the existing range
	 							log.error("invalid card range order - range <" + cardRange.getStartPAN() + "> to <" + cardRange.getEndPAN() + ">" +
	 								(secondaryMatch != null ? " match " + secondaryMatch : "") +" falls within earlier range <" +
									startCheck.getStartPAN() + "> to <" + startCheck.getEndPAN() + ">");
							}
	 					} else {
	 						if (startCheck != cardRange) {
	 							String startCheckStartPAN = startCheck.getStartPAN();
								if (startCheckStartPAN.length() < 8) {
									startCheckStartPAN += "00000000".substring(startCheckStartPAN.length());
								}
				 				String startCheckEndPAN = startCheck.getEndPAN();
								if (startCheckEndPAN.length() < 8) {
									startCheckEndPAN += "99999999".substring(startCheckEndPAN.length());
								}

								// An earlier range lying entirely within this one is accepted,
								// because this range is a catchall placed behind it.
								if (startCheckStartPAN.compareTo(startPAN) >= 0 && startCheckEndPAN.compareTo(endPAN) <= 0) {
									// the existing range is included in this new catchall range
	 								if (logging) {
										log.debug("card range <" + cardRange.getStartPAN() + "> to <" + cardRange.getEndPAN() + ">" +
		 									(secondaryMatch != null ? " match " + secondaryMatch : "") + " is a catchall including range <" +
											startCheck.getStartPAN() + "> to <" + startCheck.getEndPAN() + "> - full validation not possible");
	 								}
	 							} else {
		 							// the existing range overlaps the new range
		 							log.error("invalid card range overlap - range <" + cardRange.getStartPAN() + "> to <" + cardRange.getEndPAN() + ">" +
			 							(secondaryMatch != null ? " match " + secondaryMatch : "") +
										" overlaps with range <" + startCheck.getStartPAN() + "> to <" + startCheck.getEndPAN() + ">");
	 							}
	 						}

	 						if (endCheck != cardRange) {
	 							String endCheckStartPAN = endCheck.getStartPAN();
								if (endCheckStartPAN.length() < 8) {
									endCheckStartPAN += "00000000".substring(endCheckStartPAN.length());
								}
				 				String endCheckEndPAN = endCheck.getEndPAN();
								if (endCheckEndPAN.length() < 8) {
									endCheckEndPAN += "99999999".substring(endCheckEndPAN.length());
								}

								if (endCheckStartPAN.compareTo(startPAN) >= 0 && endCheckEndPAN.compareTo(endPAN) <= 0) {
	 								// the existing range is included in this new catchall range
	 								if (logging) {
										log.debug("card range <" + cardRange.getStartPAN() + "> to <" + cardRange.getEndPAN() + ">" +
			 								(secondaryMatch != null ? " match " + secondaryMatch : "") + " is a catchall including range <" + endCheck.getStartPAN() +
											"> to <" + endCheck.getEndPAN() + "> - full validation not possible");
	 								}
	 							} else {
		 							// the existing range overlaps the new range
		 							log.error("invalid card range overlap - range <" + cardRange.getStartPAN() + "> to <" + cardRange.getEndPAN() + ">" +
		 								(secondaryMatch != null ? " match " + secondaryMatch : "") + " overlaps with range <" + endCheck.getStartPAN() +
		 								"> to <" + endCheck.getEndPAN() + ">");
		 						}
	 						}
	 					}
	 				}
	 			}
	 		} else {
				log.error("StartPan <" + startPAN + "> without EndPan");
	 		}
	 	} else if (cardRange.getMatch() != null) {
			String match = regexExample(cardRange.getMatch());
	 		CardRange check = getCardRange(match, null, NO_LOGGING);
			if (check == null) {
				log.error("failed to find card range for <" + match + "> even though regex <" +
					cardRange.getMatch() + "> has just been created");
			} else {
				if (check == cardRange) {
					if (logging) {
						// only single match found = no errors
						log.debug("Range validated" + (match != null ? " (as \"" + match + "\")" : ""));
					}
				} else {
	 				// the range is inside the existing range
	 				log.error("invalid card range order - range <" + match + "> falls within earlier range <" +
	 					check.getMatch() + ">");
	 			}
	 		}
	 	}
	}

	/**
	 * Generate a String which will match a regex. The example String can then be tested
	 * to see if the regex has been correctly formatted.
	 *
	 * @param regex The regex.
	 *
	 * @return A sample String which matches the regex.
	 */
	private String regexExample(String regex) {
		if (regex == null) {
			return null;
		}

		String result = regex;
		try {
			int orPos;

			// Only the first alternative before '|' is kept.
			orPos = result.indexOf('\u007c');
			if (orPos >= 0) {
				result = result.substring(0,orPos);
			}
			result = result.replaceAll("\\(\\?i\\)", "");

			// replace each character class by its first character
			int classPos = result.indexOf('[');
			// Each character class becomes its first character. For example, "(?i)VISA[0-9]+" ends
			// as "VISA0" once (?i), the class and the '+' are handled.
			while (classPos >= 0) {
				int classEndPos = result.indexOf(']');
				result = result.substring(0,classPos) + result.substring(classPos+1, classPos+2) + result.substring(classEndPos+1);
				classPos = result.indexOf('[');
			}

			result = result.replaceAll("\\.", "X");
			result = result.replaceAll("\\\\d", "0");
			result = result.replaceAll("\\\\D", "X");
			result = result.replaceAll("\\\\s", " ");
			result = result.replaceAll("\\\\S", "X");
			result = result.replaceAll("\\?", "");
			result = result.replaceAll("\\*", "");
			result = result.replaceAll("\\+", "");

			return result;

		} catch (Exception e) {
			log.debug("failed to generate exaple string for <" + regex + ">");
		}

		// If building the sample throws, the regex itself is returned.
		return regex;
	}

	/**
	 * Masks the PAN using the masking attributes of the card range, or the default masking.
	 * Masked digits are replaced with asterisks.
	 *
	 * @param pan The PAN.
	 * @param cardRange The card range.
	 *
	 * @return The masked PAN.
	 */
	public String maskPanByCardType(String pan, CardRange cardRange) {
		byte[] maskedPan = pan.getBytes();

		boolean maskingAttributesApplied = false;

		// Card-range masking applies only while the file's MaskingCRC matched; otherwise the
		// default below is used.
		if (maskingOverridesEnabled.booleanValue()) {
			if (cardRange != null) {
				int suppressLastDigits = cardRange.getIntAttribute("SuppressLast", 0);
				// SuppressLast shortens the PAN before the other attributes are checked, so their
				// bounds refer to the shortened length. It does not count as masking applied, so a
				// PAN that is only suppressed still gets the default masking.
				if (suppressLastDigits != 0) {
					if ((suppressLastDigits > 0) && (suppressLastDigits <= pan.length())) {
						log.info("suppressing last " + suppressLastDigits + " PAN digits");
						pan = pan.substring(0,pan.length()-suppressLastDigits);
						maskedPan = pan.getBytes();
					} else {
						log.error("invalid value for SuppressLast");
					}
				}

				// MaskFrom and MaskTo are 1-based and inclusive, and 0 means the first or last
				// digit. MaskFrom=7 with MaskTo=12 turns "4111111111111111" into
				// "411111******1111". MaskFrom above MaskTo masks nothing but still turns off the
				// default masking.
				int maskFromDigits = cardRange.getIntAttribute("MaskFrom", 0);
				int maskToDigits = cardRange.getIntAttribute("MaskTo", 0);
				if ((maskFromDigits < 0) || (maskFromDigits > pan.length())) {
					log.error("invalid value for MaskFrom");
					maskFromDigits = 0;
				}
				if ((maskToDigits < 0) || (maskToDigits > pan.length())) {
					log.error("invalid value for MaskTo");
					maskToDigits = 0;
				}

				if (maskFromDigits > 0 || maskToDigits > 0) {
					maskingAttributesApplied = true;
					if (maskFromDigits == 0) {
						maskFromDigits = 1;
					}
					if (maskToDigits == 0) {
						maskToDigits = pan.length();
					}
					log.info("masking PAN digits from " + maskFromDigits + " to " + maskToDigits);
					for (int i=(maskFromDigits-1) ; i<maskToDigits ; i++) {
						maskedPan[i] = '*';
					}
				}

				int maskLastDigits = cardRange.getIntAttribute("MaskLast", 0);
				if ((maskLastDigits < 0) || (maskLastDigits > pan.length())) {
					log.error("invalid value for MaskLast");
					maskLastDigits = 0;
				}
				if (maskLastDigits > 0) {
					maskingAttributesApplied = true;
					log.info("masking last " + maskLastDigits + " PAN digits");
					for (int i=(pan.length()-maskLastDigits) ; i<pan.length() ; i++) {
						maskedPan[i] = '*';
					}
				}

				// ClearTextPAN alone counts as applied, so the PAN is returned without the default
				// masking.
				if (cardRange.getBooleanAttribute("ClearTextPAN", false)) {
					log.info("clear text PAN set");
					maskingAttributesApplied = true;
				}
			}
		}
		if (! maskingAttributesApplied) {
			log.info("masking PAN for response to POS");
			// By default, PANs of 12 or more digits keep CardRange's unmasked start and end
			// lengths; shorter PANs keep only the start.
			if (pan.length() >= 12) {
				for (int i=CardRange.getUnmaskedPANStartLength() ; i<(pan.length()-CardRange.getUnmaskedPANEndLength()) ; i++) {
					maskedPan[i] = '*';
				}
			} else {
				for (int i=CardRange.getUnmaskedPANStartLength() ; i<pan.length() ; i++) {
					maskedPan[i] = '*';
				}
			}
		}
		return new String(maskedPan);
	}

	/**
	 * Command line execution - loads and analyses card ranges from a specified file.
	 */
	public static void main(String[] args)  {
		// to load card range file from command line and report any masking anomalies
        if (args.length == 0) { 
            System.out.print("Card range file missing");
        } else {
	        try {
                Properties properties = new Properties();
                // Console logging at DEBUG makes validation messages visible when run by hand.
                properties.setProperty("log4j.rootLogger", "DEBUG, A1");
                properties.setProperty("log4j.appender.A1", "org.apache.log4j.ConsoleAppender");
                properties.setProperty("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
                properties.setProperty("log4j.appender.A1.layout.ConversionPattern", "%-5p %x %m%n");
                PropertyConfigurator.configure(properties);
        		log = EPSLogger.getEPSLogger(CardRange.class);

            	// maskingCheck set to true prints the calculated MaskingCRC to put into a new
            	// file.
            	new CardRangeBuilder(new File(args[0]).toURI().toURL(), true);

	        } catch (Exception e) {
        		System.out.print(e);
        	}
        }
	}
}
