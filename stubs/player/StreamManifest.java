// Part of the Media3 player stand-in (library not served): what the player learns from an HLS or DASH manifest.
package player;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HLS or DASH manifest text into flat lists, using line scanning and regular expressions:
 * video heights, audio renditions, duration, DASH initialization segments with one media pattern
 * per adaptation set, and HLS segment URIs with their start times. parse picks the format from an
 * #EXTM3U header, a leading '<' or the DASH MIME type, and throws for anything else.
 * segmentIndexAt, segmentEndMs and segmentUris then map a playback position to the segments to
 * fetch. They use the HLS segment list when one was found and otherwise fixed-length DASH
 * numbering. Media3's own HLS and DASH parsers build a full playlist or manifest model instead of
 * these few fields.
 */
public final class StreamManifest {
    public long durationMs = -1;
    public final List<Integer> videoHeights = new ArrayList<>();
    /** Each audio rendition: {language, label, channel count}. */
    public final List<String[]> audio = new ArrayList<>();
    /** HLS master: the first variant playlist's URI (for the duration). */
    public Uri firstVariant;
    /** Initialization segments (DASH SegmentTemplate), fetched once before playback. */
    public final List<Uri> initSegments = new ArrayList<>();
    /** DASH: one media URI pattern per adaptation set ("$Number$" left in), its start number, and the segment length. */
    public final List<String> mediaPatterns = new ArrayList<>();
    public final List<Integer> startNumbers = new ArrayList<>();
    public long segmentMs = -1;
    /** HLS media playlist: segment URIs and their start times. */
    public final List<Uri> hlsSegments = new ArrayList<>();
    public final List<Long> hlsStartsMs = new ArrayList<>();

    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern ATTR = Pattern.compile("([A-Za-z:-]+)=(\"[^\"]*\"|[^\\s,>/]+)");
    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    public static StreamManifest parse(String text, String mimeType, Uri uri) {
        StreamManifest m = new StreamManifest();
        String trimmed = text.trim();
        if (trimmed.startsWith("#EXTM3U")) {
            m.parseHls(trimmed, uri);
        } else if (trimmed.startsWith("<") || "application/dash+xml".equals(mimeType)) {
            m.parseDash(trimmed, uri);
        } else {
            throw new IllegalArgumentException("Unrecognised manifest");
        }
        return m;
    }

    private void parseHls(String text, Uri uri) {
        String[] lines = text.split("\r?\n");
        double total = 0;
        boolean segments = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                Matcher r = RESOLUTION.matcher(line);
                if (r.find()) {
                    int h = Integer.parseInt(r.group(2));
                    if (!videoHeights.contains(h)) videoHeights.add(h);
                }
                if (firstVariant == null && i + 1 < lines.length) firstVariant = resolve(uri, lines[i + 1].trim());
            } else if (line.startsWith("#EXT-X-MEDIA") && line.contains("TYPE=AUDIO")) {
                audio.add(new String[] {attr(line, "LANGUAGE"), attr(line, "NAME"), attr(line, "CHANNELS")});
            } else if (line.startsWith("#EXTINF:")) {
                segments = true;
                String v = line.substring(8);
                int comma = v.indexOf(',');
                hlsStartsMs.add(Math.round(total * 1000));
                total += Double.parseDouble(comma >= 0 ? v.substring(0, comma) : v);
                int next = i + 1;
                while (next < lines.length && lines[next].trim().startsWith("#")) next++;
                if (next < lines.length) hlsSegments.add(resolve(uri, lines[next].trim()));
                else hlsStartsMs.remove(hlsStartsMs.size() - 1);
            }
        }
        if (segments) durationMs = Math.round(total * 1000);
    }

    private void parseDash(String text, Uri uri) {
        Matcher mpd = Pattern.compile("<MPD\\b[^>]*>").matcher(text);
        if (!mpd.find()) throw new IllegalArgumentException("No MPD element");
        String duration = attr(mpd.group(), "mediaPresentationDuration");
        if (duration != null) durationMs = parseDuration(duration);
        Matcher sets = Pattern.compile("<AdaptationSet\\b([^>]*)>(.*?)</AdaptationSet>", Pattern.DOTALL).matcher(text);
        while (sets.find()) {
            String setAttrs = sets.group(1);
            String body = sets.group(2);
            String kind = attr(setAttrs, "contentType");
            if (kind == null) kind = attr(setAttrs, "mimeType");
            Matcher reps = Pattern.compile("<Representation\\b([^>]*)>").matcher(body);
            String firstRep = null;
            while (reps.find()) {
                String repAttrs = reps.group(1);
                if (firstRep == null) firstRep = attr(repAttrs, "id");
                if (kind == null) kind = attr(repAttrs, "mimeType");
                String height = attr(repAttrs, "height");
                if (height != null && kind != null && kind.startsWith("video")) {
                    int h = Integer.parseInt(height);
                    if (!videoHeights.contains(h)) videoHeights.add(h);
                }
            }
            if (kind != null && kind.startsWith("audio")) {
                Matcher channels = Pattern.compile("<AudioChannelConfiguration\\b[^>]*>").matcher(body);
                audio.add(new String[] {attr(setAttrs, "lang"), attr(setAttrs, "label"), channels.find() ? attr(channels.group(), "value") : null});
            }
            Matcher template = Pattern.compile("<SegmentTemplate\\b[^>]*>").matcher(body);
            if (template.find() && firstRep != null) {
                String init = attr(template.group(), "initialization");
                String media = attr(template.group(), "media");
                String start = attr(template.group(), "startNumber");
                String length = attr(template.group(), "duration");
                String timescale = attr(template.group(), "timescale");
                if (init != null) initSegments.add(resolve(uri, init.replace("$RepresentationID$", firstRep)));
                if (media != null && length != null) {
                    mediaPatterns.add(resolve(uri, media.replace("$RepresentationID$", firstRep)).toString());
                    startNumbers.add(start == null ? 1 : Integer.parseInt(start));
                    segmentMs = Long.parseLong(length) * 1000 / (timescale == null ? 1 : Long.parseLong(timescale));
                }
            }
        }
    }

    /** The index of the media segment playing at positionMs, or -1 when the manifest lists none. */
    public int segmentIndexAt(long positionMs) {
        if (!hlsSegments.isEmpty()) {
            int index = 0;
            while (index + 1 < hlsStartsMs.size() && hlsStartsMs.get(index + 1) <= positionMs) index++;
            return index;
        }
        if (mediaPatterns.isEmpty() || segmentMs <= 0) return -1;
        long last = durationMs > 0 ? (durationMs - 1) / segmentMs : Long.MAX_VALUE;
        return (int) Math.min(Math.max(0, positionMs) / segmentMs, last);
    }

    /** Where the segment at index ends (ms). */
    public long segmentEndMs(int index) {
        if (!hlsSegments.isEmpty()) {
            return index + 1 < hlsStartsMs.size() ? hlsStartsMs.get(index + 1) : durationMs;
        }
        return (index + 1) * segmentMs;
    }

    /** The media segment URIs (one per adaptation set for DASH) of the segment at index. */
    public List<Uri> segmentUris(int index) {
        List<Uri> uris = new ArrayList<>();
        if (!hlsSegments.isEmpty()) {
            uris.add(hlsSegments.get(index));
            return uris;
        }
        for (int i = 0; i < mediaPatterns.size(); i++) {
            uris.add(Uri.parse(mediaPatterns.get(i).replace("$Number$", String.valueOf(startNumbers.get(i) + index))));
        }
        return uris;
    }

    private static String attr(String tag, String name) {
        Matcher a = ATTR.matcher(tag);
        while (a.find()) {
            if (a.group(1).equals(name)) {
                String v = a.group(2);
                return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    static long parseDuration(String value) {
        Matcher d = DURATION.matcher(value.trim());
        if (!d.matches()) return -1;
        double seconds = (d.group(1) == null ? 0 : Long.parseLong(d.group(1)) * 86400)
                + (d.group(2) == null ? 0 : Long.parseLong(d.group(2)) * 3600)
                + (d.group(3) == null ? 0 : Long.parseLong(d.group(3)) * 60)
                + (d.group(4) == null ? 0 : Double.parseDouble(d.group(4)));
        return Math.round(seconds * 1000);
    }

    private static Uri resolve(Uri base, String ref) {
        return Uri.parse(java.net.URI.create(base.toString()).resolve(ref).toString());
    }
}
