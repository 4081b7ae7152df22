/*
 * Turns a group of channels' sample stream into four reduced values per pixel stripe per channel,
 * written side by side into the output buffers. It also caches those reduced stripes per channel,
 * so a later pass over the same range can skip the disk. doConcertina walks the DataStreamView
 * stripe by stripe. When every channel in the group has a bucket at the stream's cache index, it
 * skips the block; otherwise it reads the block, counts disk bytes and runs PixelPerfectReduction.
 * The channel-to-bucket-list map and the last timeline width persist between calls, and
 * resyncGroupBucketLists keeps the group's bucket counts equal so that one cache index fits every
 * channel.
 */
package dataSource.concertina;

import Channels.ChannelInfoRecord;

import dataSource.BufferDataStats;
import dataSource.DataStreamView;
import dataSource.PixelPerfectReduction;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import utils.DebugUtil;

public class TimelineConcertina {
    /**
     * One bucket list per channel, kept across calls so that reduced stripes from earlier passes
     * can be reused; resyncGroupBucketLists replaces a whole group's entries when they fall out of
     * step.
     */
    private final Map<ChannelInfoRecord, ChannelConcertinaBucketList> concertinaBucketChannelsList;
    /**
     * Starts at -1 so the first call always counts as a width change.
     */
    private int lastTimelineW = -1;

    public TimelineConcertina() {
        concertinaBucketChannelsList = new HashMap<>();
    }

    /**
     * Fills retValSDBL from index 0 upward, four slots per stripe for each channel, and adds four
     * to validLengths[channel] for each stripe handled. diskReadByteCounts is summed by buffer
     * position, so all three arrays line up with the order of chanIRList. Loops until the stream
     * reports end of data or the output index reaches the first output buffer's valid length.
     */
    public void doConcertina(ArrayList<ChannelInfoRecord> chanIRList, int timelineW, double zoomLevel, int extra, SourceDataBufferList retValSDBL, int pixelStripLength, DataStreamView dataStreamView, int[] validLengths, ArrayList<BufferDataStats> bufferDataStats, long[] diskReadByteCounts, Consumer<Boolean> skippedReadsConsumer) {

        int pStripeLength = pixelStripLength;
        double stripeTotaliser = 0.0;
        double pStripeTotaliser = 0.0;
        int diskReads = 0;
        int cacheReads = 0;
        int retValIdx = 0;
        long startMain = System.currentTimeMillis();
        SourceDataBufferList stripe;
        double[] pprStripe;
        PixelPerfectReduction pixelPerfectReduction = new PixelPerfectReduction();
        // When the width has changed, existing lists get no dealWithZoom call during this pass.
        boolean hasTimelineWidthChanged = false;
        if (timelineW != lastTimelineW){
            hasTimelineWidthChanged = true;
            lastTimelineW = timelineW;
        }

        // create missing bucket lists; apply the zoom to existing ones while the timeline width is unchanged
        for (ChannelInfoRecord cir : chanIRList){
            ChannelConcertinaBucketList bucketList = concertinaBucketChannelsList.get(cir);
            if (bucketList == null){
                concertinaBucketChannelsList.put(cir, new ChannelConcertinaBucketList());
            } else {
                if (!hasTimelineWidthChanged){
                    bucketList.dealWithZoom(timelineW, zoomLevel);
                }
            }
        }

        // Must run before the stripe loop: the cache index comes from the first channel's list but
        // is applied to every channel, which only lines up when all lists hold the same number of
        // buckets.
        resyncGroupBucketLists(chanIRList, timelineW, zoomLevel);

        do {
            // no bucket list for the first channel in the group, nothing to do
            ChannelConcertinaBucketList groupFirstBucketList = concertinaBucketChannelsList.get(chanIRList.getFirst());
            if (groupFirstBucketList == null){
                return;
            }

            if (!hasTimelineWidthChanged){
                groupFirstBucketList.dealWithZoom(timelineW, zoomLevel);
            }
            long rangeStart = dataStreamView.getNextRangeStart();
            int rangeCacheIndex = dataStreamView.getRangeCacheIndex(groupFirstBucketList, rangeStart, pStripeLength);

            // is cache index too large, if so set to -1 and don't bother check other channels
            if (groupFirstBucketList.numberBuckets() < rangeCacheIndex){
                rangeCacheIndex = -1;
            }
            if (rangeCacheIndex >= 0){
                // cacheIndex possible, how about rest of group
                for (ChannelInfoRecord cir: chanIRList){
                    ChannelConcertinaBucketList bucketList = concertinaBucketChannelsList.get(cir);
                    if (bucketList == null){
                        rangeCacheIndex = -1;
                        break;
                    }
                    if (bucketList.numberBuckets() <= rangeCacheIndex){
                        // at least one of the channels don't have bucket at the cache index, so just do a re-read for all of them
                        rangeCacheIndex = -1;
                        break;
                    }
                }
            }

            int index;
            stripe = null;
            if (rangeCacheIndex == -1) {
                // Cache miss: read the block for all channels and add each buffer's disk byte
                // count to the slot at the same position.
                stripe = dataStreamView.getNextBlock(pStripeLength);
                index = 0;
                for (SourceDataBuffer sourceDataBufferDouble : stripe.bufferList){
                    diskReadByteCounts[index] += sourceDataBufferDouble.getDiskReadByteCount();
                    index++;
                }
                diskReads++;
            } else {
                // Cache hit: advance the stream by the stripe length without reading, so the next
                // rangeStart stays aligned.
                dataStreamView.skipBy(pStripeLength);
                cacheReads++;
            }

            // A block that was read but whose first buffer has no valid data writes nothing,
            // though the stripe length below still advances.
            if((rangeCacheIndex >= 0) ||  (stripe.getSourceDataBuffer(0).getValidDataElementLen() > 0)){
                int channel = 0;
                for (channel = 0; channel < chanIRList.size(); channel++){
                    try {
                        ChannelInfoRecord channelRef = chanIRList.get(channel);
                        if (!concertinaBucketChannelsList.containsKey(channelRef)){
                            concertinaBucketChannelsList.put(channelRef, new ChannelConcertinaBucketList());
                        }
                        if ((rangeCacheIndex != -1) && (concertinaBucketChannelsList.get(channelRef).numberBuckets() > rangeCacheIndex)){
                            // Needs four free slots, retValIdx to retValIdx + 3; the break leaves
                            // this and later channels unwritten for the stripe, while retValIdx
                            // still moves on by four.
                            if (retValIdx + 3 > retValSDBL.bufferList.get(channel).getNumberElements()) {
                                // cannot fit in a new stripe
                                break;
                            }
                            pprStripe = concertinaBucketChannelsList.get(channelRef).getBucket(rangeCacheIndex).pprData;
                            PixelPerfectReduction.stripeToBufferListData(retValSDBL.bufferList.get(channel), retValIdx, pprStripe);
                            validLengths[channel] += 4;
                        }  else {
                            // cache miss, so do the pixel perfect thing.
                            try {
                                if (stripe != null) {
                                    // When no block was read, initialise is skipped for this
                                    // channel.
                                    pixelPerfectReduction.initialise(stripe.bufferList.get(channel), pStripeLength, false, bufferDataStats.get(channel));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (retValIdx + 3 > retValSDBL.bufferList.get(channel).getNumberElements()) {
                                    // cannot fit in a new stripe
                                    break;
                                }
                                pprStripe = pixelPerfectReduction.getNextPPStripe(channelRef.getSampleTime_nS());
                                PixelPerfectReduction.stripeToBufferListData(retValSDBL.bufferList.get(channel), retValIdx, pprStripe);
                                // add to concertina bucket
                                if (stripe != null && stripe.getSourceDataBuffer(0).getValidDataElementLen() == zoomLevel){
                                    concertinaBucketChannelsList.get(channelRef).addBucket(rangeStart, dataStreamView.getNextRangeStart()-1, pprStripe);
                                }
                            } catch (ArrayIndexOutOfBoundsException arrayException) {
                                // ignored
                            } catch (NullPointerException e) {
                                // ignored
                            }

                            // Also reached after either swallowed exception above, so four is
                            // counted for this channel then too.
                            validLengths[channel] += 4;
                        }
                    } catch (ArrayIndexOutOfBoundsException arrayException) {
                        // ignored
                    } catch(NullPointerException e) {
                        // ignored
                    }
                }
                // All channels share one output index, so it moves once per stripe, after the
                // channel loop.
                retValIdx += 4;
                if (retValIdx >= retValSDBL.bufferList.getFirst().getValidDataElementLen()) {
                    // cannot fit in a new stripe
                    break;
                }
            }

            // get ready for next stripe
            stripeTotaliser += zoomLevel;
            // Lets whole-number stripe lengths follow a fractional zoomLevel by adding the gap
            // between summed zoom and summed lengths to the next length. Starting at 10 with
            // zoomLevel 10.5: the first pass gives (int) 10.5 = 10, the second gives 10 + (21 -
            // 20) = 11, and the third gives (int) (11 + 0.5) = 11.
            pStripeTotaliser += pStripeLength;
            pStripeLength = (int) (pStripeLength + (stripeTotaliser - pStripeTotaliser));
            // Floor of four samples per stripe, in case the correction pulls the length lower.
            if (pStripeLength < 4){
                pStripeLength = 4;
            }

            if (stripe != null) {
                // Hands the block back once every channel has been reduced from it.
                stripe.returnToQ();
            }

        } while (!dataStreamView.isEndOfData());
        DebugUtil.devDebugMsgln("Disk Reads: " + diskReads + " Cache Reads: " + cacheReads + " Time (ms): " + (System.currentTimeMillis() - startMain));
        skippedReadsConsumer.accept(cacheReads > 0);
    }

    /**
     * Compares bucket counts across the group, counting a channel with no list as zero. If any
     * count differs, every channel gets a fresh empty list already set for this width and zoom,
     * which drops the whole group's cached buckets.
     */
    private void  resyncGroupBucketLists(ArrayList<ChannelInfoRecord> chanIRList, int timelineW, double zoomLevel) {
        // check that all BucketLists in group are of the same length
        int numberBuckets = -1;
        boolean inStep = true;
        for (ChannelInfoRecord cir : chanIRList){
            ChannelConcertinaBucketList bucketList = concertinaBucketChannelsList.get(cir);
            int n = (bucketList == null) ? 0 : bucketList.numberBuckets();
            if (numberBuckets == -1){
                numberBuckets = n;
            } else if (n != numberBuckets){
                inStep = false;
                break;
            }
        }

        if (inStep){
            return;
        }

        // clear all channel entries
        for (ChannelInfoRecord cir : chanIRList) {
            ChannelConcertinaBucketList bucketList = new ChannelConcertinaBucketList();
            bucketList.dealWithZoom(timelineW, zoomLevel);
            concertinaBucketChannelsList.put(cir, bucketList);
        }
    }
}
