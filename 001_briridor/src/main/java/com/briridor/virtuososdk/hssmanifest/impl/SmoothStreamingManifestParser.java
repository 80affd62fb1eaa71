/*
 * Reads a Smooth Streaming manifest from an XML stream and builds a Manifest from it. The root
 * element's attributes give the version, duration and timescale. Each StreamIndex child becomes a
 * StreamIndex holding its QualityLevel entries and its c chunk entries, and each Protection child
 * adds its ProtectionHeader entries. Every chunk URL is the base URL, a slash and the stream's Url
 * attribute. Any failure while parsing or validating comes out as a ParserException, and no state
 * is kept between calls.
 */
package com.briridor.virtuososdk.hssmanifest.impl;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.InputStream;
import java.security.InvalidParameterException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser class to create a Smooth Streaming Manifest from an XML document.
 * 
 */
final class SmoothStreamingManifestParser {

	/**
	 * Factory method
	 * 
	 * @return SmoothstreamingManifestParser
	 */
	static SmoothStreamingManifestParser create() {
		// Builds a fresh parser on each call; the parser holds no fields, so one instance can also
		// be reused.
		return new SmoothStreamingManifestParser();
	}

	/**
	 * Constructor
	 */
	public SmoothStreamingManifestParser() {
	}

	/**
	 * Parse a manifest XML document
	 * 
	 * @param stream
	 * @param baseUrl
	 * @return Manifest
	 * @throws ParserException 
	 */
	public Manifest parse(InputStream stream, String baseUrl) throws ParserException
	{
		// On success this is always non-null, because every failure path throws instead of
		// returning.
		Manifest manifest = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities; not every parser supports these features
		try {
			// setFeature throws ParserConfigurationException when the parser lacks a feature; that
			// is swallowed, and parsing goes on with the parser's defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// feature not supported by this parser
		}
		final DocumentBuilder documentBuilder;
		try {
			documentBuilder = factory.newDocumentBuilder();		
			final Document document = documentBuilder.parse(stream);
			final Element smoothStreamingMedia = document.getDocumentElement(); 
			NamedNodeMap smoothStreamingMediaAttributes = smoothStreamingMedia.getAttributes();
			// get timescale if it exists
			long timeScale = 10000000L; // default value
			// TimeScale is optional and falls back to 10000000. MajorVersion, MinorVersion and
			// Duration are read without a null check, so if one is missing the resulting
			// NullPointerException becomes a ParserException. A non-numeric value fails the same
			// way through NumberFormatException.
			Node timeScaleAttribute = smoothStreamingMediaAttributes.getNamedItem("TimeScale");
			if (timeScaleAttribute != null) {
				timeScale = Long.parseLong(timeScaleAttribute.getNodeValue());
			}
			// create container for smooth stream index data
			manifest = new Manifest
				(
					Integer.parseInt(smoothStreamingMediaAttributes.getNamedItem("MajorVersion").getNodeValue()),
					Integer.parseInt(smoothStreamingMediaAttributes.getNamedItem("MinorVersion").getNodeValue()),
					Long.parseLong(smoothStreamingMediaAttributes.getNamedItem("Duration").getNodeValue()),
					timeScale
				);
			// get smooth steaming media children
			final NodeList smoothStreamingMediaChildren = smoothStreamingMedia.getChildNodes();
			
			// ensure that there is at least one smooth streaming media child
			if (smoothStreamingMediaChildren.getLength() != 0) {
				// for all children get and parse stream index or protection framework.
				for (int iNode = 0; iNode < smoothStreamingMediaChildren.getLength(); iNode++) {
					// getChildNodes also returns whitespace text and comment nodes; their names
					// match neither branch, so they are skipped. A root that holds only whitespace
					// therefore passes the length check above and yields a manifest with no stream
					// indexes.
					final Node node = smoothStreamingMediaChildren.item(iNode);
					if (node.getNodeName().equals("StreamIndex")) {
						// get stream index attributes
						final NamedNodeMap streamIndexAttributes = node.getAttributes();
						// Type, Chunks and Url are required in the same way as the root's version
						// attributes. The Chunks value is parsed but not checked against the
						// number of c elements.
						final String streamType = streamIndexAttributes.getNamedItem("Type")
								.getNodeValue();
						// Optional text attributes default to an empty string, except Subtype,
						// which stays null when absent.
						String name = "";
						Node nameAttribute = streamIndexAttributes.getNamedItem("Name");
						if (nameAttribute != null) {
							name = nameAttribute.getNodeValue();
						}
						String language = "";
						Node languageAttribute = streamIndexAttributes.getNamedItem("Language");
						if (languageAttribute != null) {
							language = languageAttribute.getNodeValue();
						}
						String subType = null;
						Node subTypeAttribute = streamIndexAttributes.getNamedItem("Subtype");
						if (subTypeAttribute != null) {
							subType = subTypeAttribute.getNodeValue();
						}
						int index = 0;
						Node indexAttribute = streamIndexAttributes.getNamedItem("Index");
						if (indexAttribute != null) {
							index = Integer.parseInt(indexAttribute.getNodeValue());
						}
						final int numberOfChunks = Integer.parseInt(streamIndexAttributes.getNamedItem(
								"Chunks").getNodeValue());
						// When QualityLevels is absent it stays 0, and the count of QualityLevel
						// children is used after the loop.
						int numberOfQualityLevels = 0;
						Node qualityLevelsAttribute = streamIndexAttributes.getNamedItem("QualityLevels");
						if (qualityLevelsAttribute != null) {
							numberOfQualityLevels = Integer.parseInt(qualityLevelsAttribute.getNodeValue());
						}
						int maxWidth = 0;
						Node maxWidthAttribute = streamIndexAttributes.getNamedItem("MaxWidth");
						if (maxWidthAttribute != null) {
							maxWidth = Integer.parseInt(maxWidthAttribute.getNodeValue());
						}
						int maxHeight = 0;
						Node maxHeightAttribute = streamIndexAttributes.getNamedItem("MaxHeight");
						if (maxHeightAttribute != null) {
							maxHeight = Integer.parseInt(maxHeightAttribute.getNodeValue());
						}
						int displayWidth = 0;
						Node displayWidthAttribute = streamIndexAttributes.getNamedItem("DisplayWidth");
						if (displayWidthAttribute != null) {
							displayWidth = Integer.parseInt(displayWidthAttribute.getNodeValue());
						}
						int displayHeight = 0;
						Node displayHeightAttribute = streamIndexAttributes.getNamedItem("DisplayHeight");
						if (displayHeightAttribute != null) {
							displayHeight = Integer.parseInt(displayHeightAttribute.getNodeValue());
						}
						// The Url value is a template that is joined to baseUrl for every chunk of
						// this stream.
						final String url = streamIndexAttributes.getNamedItem("Url").getNodeValue();
						StreamIndex streamIndex;
						// Each stream type uses its own StreamIndex constructor: audio takes the
						// language, video takes the four dimensions, and text takes the language
						// and subtype.
						if (streamType.equals("audio")) {
							// create audio stream index
							streamIndex = new StreamIndex
								(
									streamType, 
									index, 
									language,
									name,
									numberOfChunks,
									numberOfQualityLevels,
									url
								);
						}
						else if (streamType.equals("video")) {
							// create video stream index
							streamIndex = new StreamIndex
								(
									streamType, 
									index, 
									name,
									maxWidth,
									maxHeight,
									displayWidth,
									displayHeight,
									numberOfChunks, 
									numberOfQualityLevels,
									url
								);
						}
						else if (streamType.equals("text")) {
							// create text stream index
							streamIndex = new StreamIndex
								(
									streamType, 
									index, 
									language,
									name,
									subType,
									numberOfChunks,
									numberOfQualityLevels,
									url
								);
						}
						else {
							// Throwing here fails the whole manifest rather than skipping this
							// stream, because the outer catch turns it into a ParserException.
							throw new InvalidParameterException("Unsupported StreamIndex type: " + streamType);
						}
						final NodeList streamIndexChildren = node.getChildNodes();
						// Only the presence of some child node is checked, whitespace included, so
						// this error is raised only for a StreamIndex with no child nodes at all.
						if (streamIndexChildren.getLength() != 0) {
							// process stream index children
							int discoveredNumberOfQualityLevels = 0;
							// nextStartTime is the start computed for each chunk, and
							// previousStartTime is the raw t of the previous chunk, or -1 if it
							// had none.
							long nextStartTime = 0;
							long previousStartTime = -1;
							for (int iChild = 0; iChild < streamIndexChildren.getLength(); iChild++) {
								final Node streamIndexChild = streamIndexChildren.item(iChild);								
								// Child nodes named neither QualityLevel nor c are ignored.
								if (streamIndexChild.getNodeName().equals("QualityLevel")) {
									// extract quality level count
									discoveredNumberOfQualityLevels += 1;
									// decode data
									final NamedNodeMap qualityLevelAttributes = streamIndexChild.getAttributes();
									int qualityLevelIndex = 0;
									Node qualityLevelIndexAttribute = 
											qualityLevelAttributes.getNamedItem("Index");
									if (qualityLevelIndexAttribute != null) {
										qualityLevelIndex = Integer.parseInt(qualityLevelIndexAttribute.getNodeValue());
									}
									// Bitrate is required; the other QualityLevel attributes are
									// optional, with text defaulting to an empty string and
									// numbers to 0.
									final long bitrate = Long.parseLong
											(qualityLevelAttributes.getNamedItem("Bitrate").getNodeValue());
									String fourCC = "";
									Node fourCCAttribute = qualityLevelAttributes.getNamedItem("FourCC");
									if (fourCCAttribute != null) {
										fourCC = fourCCAttribute.getNodeValue();
									}
									int qualityLevelMaxWidth = 0;
									Node qualityLevelMaxWidthAttribute = 
											qualityLevelAttributes.getNamedItem("MaxWidth");
									if (qualityLevelMaxWidthAttribute != null) {
										qualityLevelMaxWidth = Integer.parseInt(qualityLevelMaxWidthAttribute.getNodeValue());
									}
									int qualityLevelMaxHeight = 0;
									Node qualityLevelMaxHeightAttribute =
											qualityLevelAttributes.getNamedItem("MaxHeight"); 
											if (qualityLevelMaxHeightAttribute != null) {
												qualityLevelMaxHeight = Integer.parseInt(qualityLevelMaxHeightAttribute.getNodeValue());
											}
									int qualityLevelWidth = 0;
									Node qualityLevelWidthAttribute = 
											qualityLevelAttributes.getNamedItem("Width");
									if (qualityLevelWidthAttribute != null) {
										qualityLevelWidth = Integer.parseInt(qualityLevelWidthAttribute.getNodeValue());
									}
									int qualityLevelHeight = 0;
									Node qualityLevelHeightAttribute =
											qualityLevelAttributes.getNamedItem("Height");
										if (qualityLevelHeightAttribute != null) {
											qualityLevelHeight = Integer.parseInt(qualityLevelHeightAttribute.getNodeValue());
										}
									String codecPrivateData = "";
									Node codecPrivateDataAttribute = 
											qualityLevelAttributes.getNamedItem("CodecPrivateData");
									if (codecPrivateDataAttribute != null) {
										codecPrivateData = codecPrivateDataAttribute.getNodeValue();
									}
									int qualityLevelSamplingRate = 0;
									Node qualityLevelSamplingRateAttribute =
											qualityLevelAttributes.getNamedItem("SamplingRate");
									if (qualityLevelSamplingRateAttribute != null) {
										qualityLevelSamplingRate = Integer.parseInt
												(qualityLevelSamplingRateAttribute.getNodeValue());
									}
									int qualityLevelChannels = 0;
									Node qualityLevelChannelsAttribute =
											qualityLevelAttributes.getNamedItem("Channels");
									if (qualityLevelChannelsAttribute != null) {
										qualityLevelChannels = Integer.parseInt(qualityLevelChannelsAttribute.getNodeValue());
									}
									int qualityLevelBitsPerSample = 0;
									Node qualityLevelBitsPerSampleAttribute =
											qualityLevelAttributes.getNamedItem("BitsPerSample");
									if (qualityLevelBitsPerSampleAttribute != null) {
										qualityLevelBitsPerSample = Integer.parseInt
												(qualityLevelBitsPerSampleAttribute.getNodeValue());
									}
									int qualityLevelPacketSize = 0;
									Node qualityLevelPacketSizeAttribute =
											qualityLevelAttributes.getNamedItem("PacketSize");
									if (qualityLevelPacketSizeAttribute != null) {
										qualityLevelPacketSize = Integer.parseInt
												(qualityLevelPacketSizeAttribute.getNodeValue());
									}
									int qualityLevelAudioTag = 0;
									Node qualityLevelAudioTagAttribute =
											qualityLevelAttributes.getNamedItem("AudioTag");
									if (qualityLevelAudioTagAttribute != null) {
										qualityLevelAudioTag = Integer.parseInt(qualityLevelAudioTagAttribute.getNodeValue());
									}
									String waveformatex = "";
									Node waveformatexAttribute =
											qualityLevelAttributes.getNamedItem("WaveFormatEx");
									if (waveformatexAttribute != null) {
										waveformatex = waveformatexAttribute.getNodeValue();
									}
									
									// create quality level
									QualityLevel qualityLevel = null;
									// streamType can only be audio, video or text at this point,
									// because any other value threw earlier, so one of the three
									// branches always assigns qualityLevel.
									if (streamType.equals("audio")) {
										qualityLevel = new QualityLevel
											(
											 streamType,
											 qualityLevelIndex,
											 bitrate,
											 fourCC,
											 qualityLevelSamplingRate,
											 qualityLevelChannels,
											 qualityLevelBitsPerSample,
											 qualityLevelPacketSize,
											 qualityLevelAudioTag,
											 codecPrivateData,
											 waveformatex
											);
									}
									else if (streamType.equals("video")) {
										qualityLevel = new QualityLevel
											(
										 streamType,
										 qualityLevelIndex,
										 bitrate,
										 fourCC,
										 qualityLevelMaxWidth,
										 qualityLevelMaxHeight,
										 qualityLevelWidth,
										 qualityLevelHeight,
										 codecPrivateData
											);
									}
									else if (streamType.equals("text")) {
										qualityLevel = new QualityLevel
											(
													streamType,
													qualityLevelIndex,
													bitrate,
													fourCC
											);
									}
									// add the quality level
									streamIndex.addQualityLevel(qualityLevel);
								}
								else if (streamIndexChild.getNodeName().equals("c")) {
									// create chunk
									final NamedNodeMap chunkAttributes = streamIndexChild.getAttributes();
									// n is optional and stays -1 when absent; it is passed to the
									// Chunk as is.
									long chunkIndex = -1;
									Node nValue = chunkAttributes.getNamedItem("n");
									if (nValue != null) {
										chunkIndex = Long.parseLong(nValue.getNodeValue()); 
									}
									long startTime = -1;
									Node tValue = chunkAttributes.getNamedItem("t");
									if (tValue != null) {
										startTime = Long.parseLong(tValue.getNodeValue()); 
										nextStartTime = startTime;
									}
									long duration = -1;
									Node dValue = chunkAttributes.getNamedItem("d");
									if (dValue != null) {
										duration = Long.parseLong(dValue.getNodeValue()); 
									}
									// handle timing logic
									if ((startTime == -1) && (duration == -1)) {
										// A chunk must carry at least one of t or d, or its start
										// could not be placed.
										throw new InvalidParameterException("No d or t found in chunk.");
									}
									// This rejects a chunk whose computed start equals the
									// previous chunk's explicit t. Example: t=100 with no d leaves
									// nextStartTime at 100 and previousStartTime at 100, so a
									// following chunk with only d=20 throws here. A d of 0 after
									// an explicit t has the same effect. In the normal case, t=0
									// d=20 followed by d=20 gives 20, which is not 0, so it
									// passes.
									if ((previousStartTime > -1) && (nextStartTime == previousStartTime)) {
										throw new InvalidParameterException(
												"No t found in chunk. Previous chunk had t but no d");
									}
									// add chunk
									streamIndex.addChunk(new Chunk
										(
											chunkIndex, 
											duration, 
											baseUrl + '/' + url, 
											nextStartTime, 
											startTime
										)
									);
									// update tracking
									nextStartTime += (duration == -1) ? 0 : duration;
									// The raw t is stored, so a chunk without t sets this to -1
									// and the check above is skipped for the chunk after it. Each
									// Chunk receives both the computed start and the raw t, which
									// is -1 when absent.
									previousStartTime = startTime;
								}									
							} // for iChild
							// validate the quality level count
							if ((numberOfQualityLevels == 0) && (discoveredNumberOfQualityLevels > 0)) {
								// A nonzero QualityLevels attribute takes priority over the
								// counted children. Example: an attribute of 0 or no attribute,
								// with three QualityLevel children, gives 3, while an attribute of
								// 2 with three children keeps 2.
								numberOfQualityLevels = discoveredNumberOfQualityLevels;
							}
							// The count is set after all children are read, and the stream is
							// added to the manifest only after its quality levels and chunks are
							// complete.
							streamIndex.setNumberOfQualityLevels(numberOfQualityLevels);
							// add the stream index to the manifest
							manifest.addStreamIndex(streamIndex);
						} // if has stream children							
						else {
							// Like the other validation failures, this is wrapped by the catch
							// below.
							throw new InvalidParameterException("No QualityLevel elements found.");
						}
					} // if shStreamIndex
					else if (node.getNodeName().equals("Protection")) {
						// extract data
						boolean hasProtectionHeader = false;
						// Each ProtectionHeader child adds one Protection, so several headers are
						// all kept. SystemID is required, and the data is the element's text
						// content exactly as read, with no decoding.
						NodeList protectionElements = node.getChildNodes();
						for (int iProtect = 0; iProtect < protectionElements.getLength(); iProtect++) {
							Node protectionElement = protectionElements.item(iProtect);
							if (protectionElement.getNodeName().equals("ProtectionHeader")) {
								// add the protection header to the manifest
								String systemID = protectionElement.getAttributes().getNamedItem("SystemID").getNodeValue();
								String data = protectionElement.getTextContent();
								Protection protection = new Protection(systemID, data);
								manifest.addProtection(protection);
								hasProtectionHeader = true;
							}
						}
						// A Protection element must hold at least one ProtectionHeader; elements
						// with other names do not count.
						if (hasProtectionHeader == false) {
							throw new InvalidParameterException(
									"Did not find ProtectionHeaderin Protection element.");							
						}
					}
				} // for iNode
			} // if has smooth streaming children
			else {
				// Raised only when the root has no child nodes at all, since whitespace counts as
				// a child.
				throw new UnsupportedException("No StreamIndex elements found.");
			}
		} catch (Exception e) {
			// Every exception is logged, including the parser's own InvalidParameterException and
			// UnsupportedException, but only when debug logging is enabled.
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.d(SmoothStreamingManifestParser.class.getName(), "Exception Handled, logged for tracking.", e);
			}
			// The cause's message and the cause itself are kept, so callers see a single
			// ParserException type for all failures.
			throw new ParserException(e.getMessage(), e);
		}
		// Reached only when no exception was thrown, with the stream indexes and protections added
		// in document order.
		return manifest;
	}

}
