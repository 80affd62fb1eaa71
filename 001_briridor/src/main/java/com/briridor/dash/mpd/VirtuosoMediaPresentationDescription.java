/*
 * Parses a DASH MPD document into a tree of periods plus generic child elements, fills in missing
 * period start and duration values, and can write the tree back as XML. parse walks the pull
 * parser until the closing MPD tag and passes each Period to VirtuosoPeriod.parse. Each period
 * gets the base URL resolved so far and the previous period's end as its default start. convert
 * and convertFastPlayManifest then narrow the periods' adaptation sets to the representations that
 * suit a target audio and video bandwidth, a codec list and the language settings. convert also
 * records the chosen bitrates in selectedVideoBitrate and selectedAudioBitrate.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.MimeTypeSettings;
import com.briridor.virtuososdk.internal.interfaces.mpd.IMpdManifest;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VirtuosoMediaPresentationDescription extends ElementTree implements IMpdManifest
{
	public final static String MPD_TAG = "MPD";
	/**
	 * Holds the base URL after any BaseURL element was applied, while originalUrl keeps the URL
	 * that was passed to parse.
	 */
	public String baseUrl;
	public final long presentationDuration;
	public final String originalUrl;
	public final List<VirtuosoPeriod> periods;
	/**
	 * Set by convert from the first video and audio adaptation sets left in each period, so with
	 * several periods they end up holding the last period's values.
	 */
	public int selectedVideoBitrate;
	public int selectedAudioBitrate;

	VirtuosoMediaPresentationDescription(String attributes, String text, long presentationDuration,
			String baseUrl, String originalUrl, List<ElementTree> children, List<VirtuosoPeriod> periods)
	{
		super(MPD_TAG, attributes, attributes, text, children);
		this.baseUrl = baseUrl;
		this.periods = periods;
		this.originalUrl = originalUrl;
		this.presentationDuration = presentationDuration;
	}

	/**
	 * True when there is no codec filter or the representation has no codec; otherwise a
	 * case-insensitive substring test, so the filter entry "mp4a" accepts "mp4a.40.2".
	 */
	private boolean codecMatches(String[] codecs, String c)
	{
		if (codecs == null || codecs.length == 0 || TextUtils.isEmpty(c))
			return true;

		boolean rc = false;
		if (codecs != null && codecs.length > 0) {
			for (String cd : codecs) {
				if (!TextUtils.isEmpty(cd) && c.toLowerCase(Locale.US).contains(cd.toLowerCase(Locale.US))) {
					return true;
				}
			}
		}

		return rc;
	}

	public static VirtuosoMediaPresentationDescription parse(XmlPullParser xpp, String baseUrl, MimeTypeSettings supportedMimeTypes)
	throws XmlPullParserException, IOException
	{
		final String attributes = Element.parseAttributes(xpp);
		long durationMs = ParserUtil.parseDuration(xpp, "mediaPresentationDuration", -1L);
		String type = xpp.getAttributeValue(null, "type");
		boolean dynamic = type != null && "dynamic".equals(type);
		// Seeds the default start of the first period: 0 for static manifests and -1, meaning
		// unknown, for dynamic ones.
		long minBufferTimeMs = dynamic ? -1L : 0;
		// Index of the first period whose end is unknown; it stays -1 when every period has a
		// duration, which skips the gap filling below.
		int firstStartPosition = -1;
		List<VirtuosoPeriod> periods = new ArrayList<VirtuosoPeriod>();
		List<ElementTree> children = new ArrayList<ElementTree>();
		String text = null;
		boolean hasBaseUrl = false;
		String resolvedBaseUrl = baseUrl;

		while (true) {
			xpp.next();
			if (ParserUtil.isStartTag(xpp, "BaseURL")) {
				if (!hasBaseUrl) { // only the first BaseURL is used
					// A BaseURL only affects periods parsed after it, because each Period receives
					// resolvedBaseUrl as it stands at that point.
					resolvedBaseUrl = parseBaseUrl(xpp, resolvedBaseUrl, children);
					hasBaseUrl = true;
				}
			} else if (ParserUtil.isStartTag(xpp, VirtuosoPeriod.MPD_TAG)) {
				VirtuosoPeriod tmpPeriod = VirtuosoPeriod.parse(xpp, resolvedBaseUrl, minBufferTimeMs, supportedMimeTypes);
				// Example: start 0 and duration 30000 give end 30000, which becomes the default
				// start of a following Period that has no start attribute.
				long end = tmpPeriod.duration == -1L ? -1L
						: tmpPeriod.start + tmpPeriod.duration;
				if (end == -1L && firstStartPosition < 0) {
					firstStartPosition = periods.size();
				}
				periods.add(tmpPeriod);
				// the next period starts by default where this one ends
				minBufferTimeMs = end;
			} else if (ParserUtil.isTextTag(xpp)) {
				// Only the last text event survives, since each one overwrites the previous.
				text = xpp.getText();
			} else if (ParserUtil.isStartTag(xpp)) {
				// Any other element is kept as a generic subtree so it appears in the children
				// list.
				children.add(ElementTree.parseElementTree(xpp));
			}
			// The check runs after the branches, so the loop ends on the MPD end tag.
			if (ParserUtil.isEndTag(xpp, MPD_TAG)) {
				break;
			}
		}

		if (!periods.isEmpty()) {
			if (firstStartPosition >= 0) {
				// A single open-ended period takes the whole presentation duration, and parsing
				// fails when that total is missing too.
				if (periods.size() == 1) {
					if (durationMs == -1L) {
						throw new ParserException("Unable to determine start of period "
								+ firstStartPosition);
					}
					periods.get(0).duration = durationMs;
				} else {
					// Running sum of the durations so far, used only for a last period whose
					// duration is unknown.
					long currentStartMs = 0;
					for (int i = 0; i < periods.size(); i++) {
						VirtuosoPeriod period = periods.get(i);
						if (period.duration == -1L) {
							if (i + 1 < periods.size()) {
								long nextStartMs = periods.get(i + 1).start;
								if (nextStartMs == -1L) {
									throw new ParserException("Unable to determine start of period "
											+ Integer.toString(i + 1));
								}
								// Example: a period starting at 0 followed by one starting at
								// 10000 gets duration 10000; a zero or negative gap fails.
								period.duration = nextStartMs - period.start;
								if (period.duration <= 0) {
									throw new ParserException("Unable to determine duration of period "
											+ Integer.toString(i));
								}
							} else {
								if (durationMs == -1L) {
									throw new ParserException("Unable to determine duration of "
											+ "period, total duration not set " + Integer.toString(i));
								}
								// Example: a total of 60000 with earlier durations 20000 and 25000
								// leaves 15000 for the last period.
								period.duration = durationMs - currentStartMs;
							}
						}
						currentStartMs += period.duration;
					}
				}
			}
			if (durationMs == -1L) {
				// mediaPresentationDuration was not set: derive it from the periods
				if (periods.size() == 1) {
					if (periods.get(0).duration == -1L) {
						throw new ParserException("Unable to determine duration of manifest");
					}
					durationMs = (periods.get(0).duration);
				} else {
					VirtuosoPeriod lastPeriod = periods.get(periods.size() - 1);
					// Spans from the first period's start to the last period's end, e.g. starts 0
					// and 20000 with a last duration of 10000 give 30000.
					durationMs = (lastPeriod.start - periods.get(0).start + lastPeriod.duration);
				}
			}
		} else {
			throw new ParserException("No periods found.");
		}

		// originalUrl receives the caller's baseUrl as passed, while baseUrl stores the one
		// resolved from the first BaseURL element.
		return new VirtuosoMediaPresentationDescription(attributes, text, durationMs, resolvedBaseUrl, baseUrl, children, periods);
	}

	/**
	 * Logs the XML from toXmlString one line at a time at debug level.
	 */
	@SuppressWarnings("unused")
	public void debugPrint()
	{
		CnCLogger.Log.d("MPD CONTENT");
        String content = this.toXmlString();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new StringReader(content));
            String line = null;
            while ((line = reader.readLine()) != null) {
				CnCLogger.Log.d(line);
			}
		} catch (IOException e) {
			CnCLogger.Log.e("Problem with debugPrint()", e);
		} finally {
			try {
				reader.close();
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("\r\n");

		return super.toXmlString();
	}

	@Override
	protected String internalsToXmlString(int indent) {
		// Emits each period's XML at the given indent, in list order.
		StringBuffer sb = new StringBuffer();
		for (VirtuosoPeriod p : this.periods) {
			sb.append(p.toXmlString(indent));
		}
		return sb.toString();
	}

	/**
	 * Inserts a BaseURL child at the front when none exists. Its text is baseUrl cut after its
	 * last '/', so "a/b/manifest.mpd" becomes "a/b/"; without any '/' the cut point comes from
	 * UriUtil.getUriIndices. Does nothing when baseUrl is null or a BaseURL child is already
	 * present.
	 */
	public void addBaseUrlIfMissing() {
		if (baseUrl == null)
			return;
		boolean exists = false;
		if (this.children != null && this.children.size() > 0) {
			for (ElementTree et : this.children) {
				if ("BaseURL".equals(et.name)) {
					exists = true;
					break;
				}
			}
		}

		if (!exists) {
			ArrayList<ElementTree> newChildren = new ArrayList<ElementTree>(this.children);
			int index = baseUrl.lastIndexOf('/');
			if (index == -1) {
				index = UriUtil.getUriIndices(baseUrl)[1];
			} else {
				//keep the trailing forward slash
				++index;
			}

			ElementTree baseNode = new ElementTree("BaseURL", null, null,
												   baseUrl.substring(0, index), null);

			newChildren.add(0, baseNode);
			// children is replaced by a read-only copy rather than changed, so later code cannot
			// add to it directly.
			this.children = Collections.unmodifiableList(newChildren);
		}
	}

	// adaptation set types: 3 = audio, 2 = video, 5 = captions
	public final VirtuosoMediaPresentationDescription convertFastPlayManifest(int videoBr, int audioBr, String[] audioCodecs,
																			   LanguageSettings languageSettings)
	throws ParserException {
		VirtuosoMediaPresentationDescription retval = new VirtuosoMediaPresentationDescription(this.attributes, this.text, this.presentationDuration,
				this.baseUrl, this.originalUrl, this.children, new ArrayList<VirtuosoPeriod>());
		// The new manifest has its own period list but holds the same period objects, so the
		// filtering below also changes this manifest's first period; only that period is
		// processed.
		retval.periods.addAll(this.periods);
		VirtuosoPeriod p = retval.periods.get(0);

		ArrayList<VirtuosoAdaptationSet> adaptationSets = new ArrayList<VirtuosoAdaptationSet>();

		for (VirtuosoAdaptationSet vas : p.adaptationSets) {
			// An audio set whose own language is not allowed is dropped whole before its
			// representations are looked at.
			if (vas.type == 3 && !TextUtils.isEmpty(vas.language)) {
				if (!languageSettings.audioLanguageAllowed(vas.language)) {
					continue;
				}
			}

			List<VirtuosoRepresentation> items = new ArrayList<VirtuosoRepresentation>();
			if (vas.type == 2 || vas.type == 3) {
				VirtuosoRepresentation max = null;
				VirtuosoRepresentation min = null;
				VirtuosoRepresentation id = null;
				VirtuosoRepresentation gtid = null;
				VirtuosoRepresentation ltid = null;

				// Among the allowed representations this collects an exact bandwidth match and the
				// highest and lowest bandwidths.
				for (VirtuosoRepresentation r : vas.representations) {
					if (vas.type == 3 &&
							(!codecMatches(audioCodecs, r.codec) || !languageSettings.audioLanguageAllowed(r.language))) {
						continue;
					}

					if ((vas.type == 3 && audioBr == r.bandwidth) ||
							(vas.type == 2 && videoBr == r.bandwidth)) {
						id = r;
					}

					if (gtid == null || r.bandwidth > gtid.bandwidth) {
						if (r.bandwidth < (vas.type == 3 ? audioBr : videoBr)) {
							gtid = r;
						}
					}

					if (ltid != null) {
						if (r.bandwidth < ltid.bandwidth && r.bandwidth > (vas.type == 3 ? audioBr : videoBr)) {
							ltid = r;
						}
					} else {
						ltid = r;
					}

					if (max == null || r.bandwidth > max.bandwidth) {
						max = r;
					}

					if (min != null && r.bandwidth < min.bandwidth) {
						min = r;
					} else if (min == null) {
						min = r;
					}
				}
				// Falls back to the highest bandwidth when nothing matches exactly.
				if (id == null) {
					if (max != null) {
						id = max;
					} else {
						id = ltid;
					}
				}
				// Keeps up to three entries, the chosen one first: bandwidths 500k, 1M and 2M with
				// target 1M give [1M, 2M, 500k], while target 700k gives [2M, 500k].
				if (id != null) {
					items.add(id);
					if (!max.equals(id))
						items.add(max);
					if (!min.equals(id) && !max.equals(min))
						items.add(min);
				}
			} else if (vas.type == 5) {
				// A caption set with an allowed language is kept whole, and continue skips the
				// representation rewrite below.
				if (!TextUtils.isEmpty(vas.language)){
					if (languageSettings.ccLanguageAllowed(vas.language)){
						adaptationSets.add(vas);
						continue;
					}
				} else {
					for (VirtuosoRepresentation r : vas.representations) {
						if (languageSettings.ccLanguageAllowed(r.language)) {
							items.add(r);
						}
					}
				}
			} else {
				// Sets of other types keep all their representations.
				items.addAll(vas.representations);
			}
			vas.representations.clear();
			vas.representations.addAll(items);
			// Sets left with no representations are dropped from the period.
			if (vas.representations.size() > 0) {
				adaptationSets.add(vas);
			}
		}

		p.adaptationSets.clear();
		p.adaptationSets.addAll(adaptationSets);

		boolean foundAudio = false;
		for (VirtuosoAdaptationSet s : p.adaptationSets) {
			if (s.type == 3) {
				foundAudio = true;
				break;
			}
		}

		// Only audio is required here, so a period without video still passes.
		if (!foundAudio) {
			throw new ParserException("No valid audio streams for period with base url: " + p.baseUrl);
		}
		return retval;
	}

	/**
	 * Narrows every period and returns this. Each audio and video set keeps one representation:
	 * the exact bandwidth match, else the highest below the target, else the lowest overall.
	 * Example: bandwidths 500k, 1M and 2M with target 1.5M keep 1M, and target 300k keeps 500k.
	 */
	public final VirtuosoMediaPresentationDescription convert(int videoBr, int audioBr, String[] audioCodecs, LanguageSettings languageSettings)
	throws ParserException
	{
		for (VirtuosoPeriod p : this.periods) {
			ArrayList<VirtuosoAdaptationSet> adaptationSets = new ArrayList<VirtuosoAdaptationSet>();

			for (VirtuosoAdaptationSet vas : p.adaptationSets) {
				if (vas.type == 3 || vas.type == 2) {
					VirtuosoRepresentation id = null;
					VirtuosoRepresentation gtid = null;
					VirtuosoRepresentation ltid = null;

					if (vas.type == 3 && !TextUtils.isEmpty(vas.language)) {
						if (!languageSettings.audioLanguageAllowed(vas.language)) {
							continue;
						}
					}

					for (VirtuosoRepresentation r : vas.representations) {
						if (vas.type == 3 &&
								(!codecMatches(audioCodecs, r.codec) || !languageSettings.audioLanguageAllowed(r.language))) {
							continue;
						}

						if ((vas.type == 3 && audioBr == r.bandwidth) ||
								(vas.type == 2 && videoBr == r.bandwidth)) {
							id = r;
							// break stops at the first exact match, so later representations
							// cannot change the choice.
							break;
						}

						if (gtid == null || r.bandwidth > gtid.bandwidth) {
							if (r.bandwidth < (vas.type == 3 ? audioBr : videoBr)) {
								gtid = r;
							}
						}
						if (ltid != null) {
							if (r.bandwidth < ltid.bandwidth) {
								ltid = r;
							}
						} else {
							ltid = r;
						}

					}

					if (id == null) {
						if (gtid != null) {
							id = gtid;
						} else {
							id = ltid;
						}
					}
					if (id != null)
					{
						// selectedBitrate is what AdaptationSetSelector compares later when
						// several audio sets share a language.
						vas.selectedBitrate = id.bandwidth;
					}
					if (id != null) {
						// retainAll with the single chosen item drops every other representation;
						// with no candidate the set becomes empty and is left out below.
						vas.representations.retainAll(Arrays.asList(id));
					} else {
						vas.representations.retainAll(new ArrayList<VirtuosoRepresentation>());
					}
					if (vas.representations != null && vas.representations.size() > 0) {
						adaptationSets.add(vas);
					}
				}
                else if (vas.type == 5) {
                    if (!TextUtils.isEmpty(vas.language)) {
                        if (languageSettings.ccLanguageAllowed(vas.language)) {
                            adaptationSets.add(vas);
                        }
                    } else {
                        ArrayList<VirtuosoRepresentation> items = new ArrayList<VirtuosoRepresentation>();
						for (VirtuosoRepresentation r : vas.representations) {
							if (languageSettings.ccLanguageAllowed(r.language)) {
                                items.add(r);
                            }
						}
                        vas.representations.retainAll(items);
                        if (vas.representations.size() > 0) {
                            adaptationSets.add(vas);
                        }
                    }
                }
				else {
					// Sets of other types pass through with all their representations.
					adaptationSets.add(vas);
				}
			}

			// Audio sets are grouped by language, with null grouped under "default", and each
			// group keeps one set chosen by pickBest.
			HashMap<String, AdaptationSetSelector> map = new HashMap<String, AdaptationSetSelector>();
			ArrayList<VirtuosoAdaptationSet> finalCollection = new ArrayList<VirtuosoAdaptationSet>();
			for (VirtuosoAdaptationSet vas : adaptationSets) {
				if (vas.type != 3) {
					finalCollection.add(vas);
				} else {
					String key = vas.language != null ? vas.language : "default";
					AdaptationSetSelector a = map.get(key);
					if (a == null) {
						a = new AdaptationSetSelector(key, audioBr);
					}
					a.addAdaptationSet(vas);
					map.put(key, a);
				}
			}
			for (AdaptationSetSelector a : map.values()) {
				VirtuosoAdaptationSet collected = a.pickBest();
				if (collected != null) {
					// Winning audio sets are inserted at index 0, ahead of video and other sets;
					// their order among languages follows HashMap iteration, which is unspecified.
					finalCollection.add(0, collected);
				}
			}
			p.adaptationSets.clear();
			p.adaptationSets.addAll(finalCollection);
			boolean foundAudio = false;
			boolean foundVideo = false;
			// Records the bitrates of the first audio and first video set; a period missing either
			// one fails the whole conversion.
			for (VirtuosoAdaptationSet s : p.adaptationSets) {
				if (!foundAudio && s.type == 3) {
					foundAudio = true;
					selectedAudioBitrate = s.selectedBitrate;
				}
				if (!foundVideo && s.type == 2) {
					foundVideo = true;
					selectedVideoBitrate = s.selectedBitrate;
				}
				if (foundAudio && foundVideo) {
					break;
				}
			}

			if (!foundAudio) {
				throw new ParserException("No valid audio streams for period with base url: " + p.baseUrl);
			} else if (!foundVideo) {
				throw new ParserException("No valid video streams for period with base url: " + p.baseUrl);
			}
		}
		return this;
	}

	/**
	 * Picks one audio set from a language group by comparing the selectedBitrate each set got in
	 * convert against targetBitrate.
	 */
	private static class AdaptationSetSelector {
		private ArrayList<VirtuosoAdaptationSet> adaptationSets;
        public final int targetBitrate;

		public AdaptationSetSelector(String language, int targetBr) {
			targetBitrate = targetBr;
			adaptationSets = new ArrayList<VirtuosoAdaptationSet>();
		}

		public void addAdaptationSet(VirtuosoAdaptationSet as) {
			adaptationSets.add(as);
		}

		/**
		 * A lone set wins outright; otherwise the rule from convert applies: exact match, else
		 * highest below target, else lowest overall. Example: 128k and 64k with target 96k pick
		 * 64k. Returns null only for an empty group.
		 */
		public VirtuosoAdaptationSet pickBest() {
			VirtuosoAdaptationSet rc = null;
			if (adaptationSets.size() == 1) {
				rc = adaptationSets.get(0);
			} else {
				VirtuosoAdaptationSet ltid = null;
				VirtuosoAdaptationSet gtid = null;
				Iterator<VirtuosoAdaptationSet> i = adaptationSets.iterator();
				while (i.hasNext()) {
					VirtuosoAdaptationSet obj = i.next();
					if (obj.selectedBitrate == targetBitrate) {
						rc = obj;
						break;
					}

					if (gtid == null || obj.selectedBitrate > gtid.selectedBitrate) {
						if (obj.selectedBitrate < targetBitrate) {
							gtid = obj;
						}
					}
					if (ltid != null) {
						if (obj.selectedBitrate < ltid.selectedBitrate) {
							ltid = obj;
						}
					} else {
						ltid = obj;
					}
				}
				if (rc == null) {
					if (gtid != null) {
						rc = gtid;
					} else {
						rc = ltid;
					}
				}
			}
			return rc;
		}
	}
}
