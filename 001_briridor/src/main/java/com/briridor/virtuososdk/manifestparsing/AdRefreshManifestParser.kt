/*
 * Re-parses an HLS manifest for an asset that already has a DAI document, merges the new ad cue
 * points with the existing ones, and collects the segments whose cue data must change. The base
 * parser is given an AdRefreshParserObserver that wraps the selector's observer. That observer
 * records the selected stream items and support streams instead of writing manifests, and it
 * forwards DAI, codec, language, resolution and format queries to the wrapped observer. When
 * population completes, the cue points are merged first, then the segments of each recorded stream
 * are checked against them. Callers read updatedCuePoints, cuePointsIdentical and segmentsToUpdate
 * afterwards.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.ads.googledai.DAIProcessor
import com.briridor.virtuososdk.ads.googledai.VirtuosoCuePoint
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment
import java.net.URL
import kotlin.jvm.JvmName

internal class AdRefreshManifestParser(originalManifestURL: URL, assetUuid: String, trackSelector: HLSTrackSelector,
    val existingDaiDocument: VirtuosoDAI,
    val asset: IEngVSegmentedFile,
    val desiredVideoBitrate: Int
) :  HlsManifestParser(originalManifestURL, assetUuid, trackSelector, AdRefreshParserObserver(trackSelector.observer)) {

    private val daiProcessor = DAIProcessor()
    /**
     * The base is constructed with an AdRefreshParserObserver, and this cast relies on that.
     */
    private val observer2 = observer as AdRefreshParserObserver
    val updatedCuePoints = mutableListOf<IServerDAICuePoint>()
    /**
     * Stays false when there is no new DAI document or when the merged count differs from the
     * existing count.
     */
    var identicalCuePoints = false

    @get:JvmName("cuePointsIdentical")
    val cuePointsIdentical: Boolean
        get() = identicalCuePoints

    val segmentsToUpdate: MutableList<IEngVirtuosoFileSegment> = mutableListOf()

    override fun manifestPopulateComplete() {
        processDAIAndStreams()
    }

    fun processDAIAndStreams(){
        // With no parsed DAI document nothing is merged and segmentsToUpdate stays empty.
        daiDocument?.let { newDai ->
            updatedCuePoints.addAll(newDai.cuePoints)
            mergeCuePoints(newDai)
            // The comparison is positional, so it relies on the sort at the end of mergeCuePoints
            // and needs equal start time and duration at every index.
            if (updatedCuePoints.size == existingDaiDocument.cuePoints.size) {
                identicalCuePoints = updatedCuePoints.indices.all{
                    val x = updatedCuePoints[it]
                    val y = existingDaiDocument.cuePoints[it]
                    x.startTime == y.startTime && x.duration == y.duration
                }
            }
            streamItems.forEach { item ->
                val segments = asset.createDownloadSegmentsForManifest(item, desiredVideoBitrate, observer2.supportStreams)
                // The processor gets the merged cue list, including gap cues, and returns only the
                // segments needing an update for this stream.
                val updates = daiProcessor.processManifestSegmentsForCuePoints(updatedCuePoints, segments)
                if (updates.isNotEmpty())
                    segmentsToUpdate.addAll(updates)
            }
        }
    }

    /**
     * For each existing cue, the new cues that intersect it are gathered in order. The scan stops
     * once one of them, or the combination of those seen so far, has exactly the existing start
     * and duration. Otherwise the parts of the existing cue that no intersecting new cue covers
     * are added back as gap cues.
     */
    private fun mergeCuePoints(dai: VirtuosoDAI?){
        val updatesCuePoints = dai?.cuePoints ?: listOf()
        val intersections = mutableListOf<IServerDAICuePoint>()
        existingDaiDocument.cuePoints.forEach { existingCuePoint ->
            val existing = existingCuePoint as VirtuosoCuePoint

            // Reused for every existing cue, so it must be cleared before each scan.
            intersections.clear()
            // Set when the intersecting updated cue points exactly cover the existing cue point
            var matched = false
            for (updatedCuePoint in updatesCuePoints) {

                if (existing.intersects(updatedCuePoint)) {
                    intersections.add(updatedCuePoint as VirtuosoCuePoint)
                    val combinedCue = if (intersections.size > 1) combineCuePoints(intersections) else updatedCuePoint
                    if (combinedCue.startTime == existing.startTime && combinedCue.duration == existing.duration){
                        matched = true
                        break
                    }
                }
            }
            if (!matched)
                addGapCuePoints(intersections, existing)
        }
        // Gap cues are appended after the new cues, so the list needs re-sorting by start time.
        sortCuePoints(updatedCuePoints)
    }

    private fun sortCuePoints(points: MutableList<IServerDAICuePoint>){
        // Sort by start time
        if (points.size > 1)
            points.sortBy{it.startTime}
    }

    private fun combineCuePoints(points: MutableList<IServerDAICuePoint>): VirtuosoCuePoint{
        if (points.size <= 1)
            // An empty list yields a zero cue, and a single entry is returned unchanged.
            return (if (points.isEmpty()) VirtuosoCuePoint(0, 0) else points[0] as VirtuosoCuePoint)
        sortCuePoints(points)
        val firstCue = points[0]
        val merged = VirtuosoCuePoint(firstCue.startTime, firstCue.duration)
        (1 until points.size).forEach{
            val cue = points[it]
            // A cue that does not intersect the span built so far is skipped, so the result covers
            // only the run that starts at the earliest cue.
            if (merged.intersects(cue)) merged.extendCue(cue.startTime, cue.duration)
        }
        return merged
    }

    private fun addGapCuePoints(updatesCuePoints: MutableList<IServerDAICuePoint>, existingCuePoint: IServerDAICuePoint){
        var startTime = existingCuePoint.startTime
        val endTime = existingCuePoint.endTime
        sortCuePoints(updatesCuePoints)
        // Example: an existing cue from 10 to 40 with updates 15–25 and 30–35 adds the gaps 10–15
        // and 25–30, and then 35–40 after the loop. An update that reaches the end stops the walk
        // and leaves no tail.
        loop@ for(i in 0..(updatesCuePoints.size-1)){
            val updatesCuePoint = updatesCuePoints[i]
            if (updatesCuePoint.startTime > startTime) updatedCuePoints.add(VirtuosoCuePoint(startTime, updatesCuePoint.startTime - startTime))
            startTime = updatesCuePoint.endTime
            if (updatesCuePoint.endTime >= endTime) break@loop

        }
        if (startTime < endTime)
            updatedCuePoints.add(VirtuosoCuePoint(startTime, endTime - startTime))
    }

    val streamItems: MutableList<StreamItem>
        get() = observer2.selectedStreamItems

    class AdRefreshParserObserver(val checkObserver: HLSParserObserver) : HLSParserObserver {

        val selectedStreamItems: MutableList<StreamItem> = mutableListOf()
        val supportStreams: MutableList<StreamItem> = mutableListOf()

        /**
         * Only the item is recorded, and outputLines is ignored, so this parse writes no manifest.
         */
        override fun populateManifestForDownload(item: StreamItem, outputLines: MutableList<String>)
        {
            selectedStreamItems.add(item)
        }

        /**
         * These callbacks do nothing during a refresh.
         */
        override fun storeMasterManifestHash(hash: String) {}

        override fun originalManifest(outputLines: MutableList<String>) {}

        override fun finalOutputManifest(outputLines: MutableList<String>) {}

        override fun selectedSupportStreamsPreview(tracksToStore: MutableList<out StreamItem>){
            this.supportStreams.addAll(tracksToStore)
        }

        override fun onDAIDocument(daiDocument: VirtuosoDAI) {
            checkObserver.onDAIDocument(daiDocument)
        }

        override fun isCodecAllowed(manifestCodec: String): Boolean {
            return checkObserver.isCodecAllowed(manifestCodec)
        }

        override fun isLanguageAllowed(language: String, isCCLanguage: Boolean): Boolean {
            return checkObserver.isLanguageAllowed(language, isCCLanguage)
        }

        override fun isResolutionAllowed(resolution: String): Boolean {
            return checkObserver.isResolutionAllowed(resolution)
        }

        override fun formats(): MutableList<String> {
            return checkObserver.formats()
        }

    }

}
