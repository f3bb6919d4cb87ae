/*
 * MeterServer: stand-in for the meter server that the app displays (a plug-in inside a DAW, or a
 * hardware meter). It plays a 16-bit PCM WAV (2..16 channels) in a loop at real-time pace,
 * measures it, announces itself by UDP multicast about once a second and streams the results to
 * every registered client. The wire format is described at the top of
 * src/main/java/com/bravirix/meter/MeterUDPClient.kt.
 *
 *   java stubs/MeterServer.java <file.wav> [name] [-group 239.255.0.1] [-mport 5000] [-port 0] [-hw]
 *     -group/-mport  multicast group and port of the announces (AppPreferences' defaults)
 *     -port          UDP command port (0 = any free port; it is announced)
 *     -hw            announce as a hardware meter (levels, phase and goniometer only)
 *
 * Loudness follows ITU-R BS.1770 (K-weighting, 400 ms momentary, 3 s short-term, integrated with
 * the -70 LUFS absolute gate and a -10 LU (G10), -8 LU (G8) or no relative gate, range after EBU
 * Tech 3342); true peak is the sample peak. What a real server measures and this one cannot gets
 * a plain stand-in from the same audio: a 100 ms block counts as dialogue when the centre and the
 * L/R mid carry at least 3/4 of the front energy (dialogue anchor values come from those blocks),
 * and Leq is the unweighted power of all channels in dBFS instead of Leq(m)/Leq(A)/Leq(C).
 */
import java.io.IOException;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class MeterServer {
    static float[][] x;                  // samples [channel][frame], -1..1
    static int ch, rate, len, fmt;        // fmt = ChannelFormat ordinal sent to the client
    // Slots in the order of AppPreferences.defaultChannelLabels (0 L, 1 R, 2 C, 3 LFE, 4 Lss, 5 Rss,
    // 6 Lrs, 7 Rrs, 8 Lw, 9 Rw, 10 Ltf, 11 Rtf, 12 Ltm, 13 Rtm, 14 Ltr, 15 Rtr) of a WAV's channels
    // in the usual order of each format, by ChannelFormat ordinal.
    static final int[][] SLOTS = {
        {}, {0}, {0, 1},
        {0, 1, 2, 4, 5}, {0, 1, 2, 3, 4, 5},                                                  // 5.0, 5.1
        {0, 1, 2, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 5, 6, 7},                                      // 7.0, 7.1
        {0, 1, 2, 4, 5, 6, 7, 10, 11}, {0, 1, 2, 3, 4, 5, 6, 7, 10, 11},                      // 7.0.2, 7.1.2
        {0, 1, 2, 4, 5, 6, 7, 10, 11, 14, 15}, {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 14, 15},      // 7.0.4, 7.1.4
        {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15},   // 9.0.4, 9.1.4
        {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}};  // 9.0.6, 9.1.6
    static DatagramSocket sock;
    static boolean hw;
    static final Map<InetSocketAddress, Client> clients = new ConcurrentHashMap<>();
    static volatile boolean resetRequested;

    static class Client {
        final InetSocketAddress to;
        volatile long seen = System.currentTimeMillis();
        volatile boolean spectrum, loudness = true, dial = true, timecode, history;
        volatile int specCh, pair, gating;
        Client(InetSocketAddress to) { this.to = to; }
    }

    public static void main(String[] a) throws Exception {
        String wav = null, name = "MeterServer", group = "239.255.0.1";
        int mport = 5000, port = 0;
        for (int i = 0; i < a.length; i++) {
            switch (a[i]) {
                case "-group": group = a[++i]; break;
                case "-mport": mport = Integer.parseInt(a[++i]); break;
                case "-port": port = Integer.parseInt(a[++i]); break;
                case "-hw": hw = true; break;
                default: if (wav == null) wav = a[i]; else name = a[i];
            }
        }
        if (wav == null) { System.err.println("usage: java stubs/MeterServer.java <file.wav> [name] [-group g] [-mport p] [-port p] [-hw]"); System.exit(2); }
        readWav(wav);
        // The smallest ChannelFormat holding all channels: counts 1, 2, then 5..16 for ordinals 3..14.
        fmt = ch <= 2 ? ch : Math.max(3, ch - 2);
        sock = new DatagramSocket(port);
        log("'" + name + "' " + ch + " ch " + rate + " Hz, command port " + sock.getLocalPort() + ", announcing to " + group + ":" + mport);
        byte[] nm = name.getBytes("UTF-8");
        ByteBuffer ann = buf('A', 6 + nm.length).putShort((short) sock.getLocalPort()).put((byte) (hw ? 1 : 0)).put(nm);
        InetSocketAddress groupAddr = new InetSocketAddress(InetAddress.getByName(group), mport);
        Thread announcer = new Thread(() -> {
            while (true) {
                try { send(ann, groupAddr); Thread.sleep(1000); } catch (Exception e) { log("announce: " + e); sleep(1000); }
            }
        });
        announcer.setDaemon(true);
        announcer.start();
        Thread cmd = new Thread(MeterServer::commands);
        cmd.setDaemon(true);
        cmd.start();
        stream();
    }

    static void readWav(String f) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Path.of(f))).order(ByteOrder.LITTLE_ENDIAN);
        if (b.limit() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("not a RIFF/WAVE file");
        int p = 12, bits = 0;
        while (p + 8 <= b.limit()) {
            int id = b.getInt(p), size = b.getInt(p + 4);
            if (id == 0x20746d66) {                       // "fmt "
                int tag = b.getShort(p + 8) & 0xFFFF;
                ch = b.getShort(p + 10); rate = b.getInt(p + 12); bits = b.getShort(p + 22);
                if ((tag != 1 && tag != 0xFFFE) || bits != 16 || ch < 1 || ch > 16) throw new IOException("need 16-bit PCM, 1..16 channels");
            } else if (id == 0x61746164 && ch > 0) {      // "data"
                len = Math.min(size, b.limit() - p - 8) / (2 * ch);
                x = new float[ch][len];
                for (int i = 0; i < len; i++) for (int c = 0; c < ch; c++) x[c][i] = b.getShort(p + 8 + 2 * (i * ch + c)) / 32768f;
                return;
            }
            p += 8 + size + (size & 1);
        }
        throw new IOException("no fmt/data chunk");
    }

    // ─── Commands: "BM" type clientPort:u16 value:u8 ───
    static void commands() {
        byte[] in = new byte[64];
        while (true) {
            DatagramPacket p = new DatagramPacket(in, in.length);
            try { sock.receive(p); } catch (IOException e) { log("receive: " + e); continue; }
            if (p.getLength() < 6 || in[0] != 'B' || in[1] != 'M') continue;
            InetSocketAddress to = new InetSocketAddress(p.getAddress(), ((in[3] & 255) << 8) | (in[4] & 255));
            int v = in[5] & 255;
            char t = (char) in[2];
            if (t == 'R' && !clients.containsKey(to)) { clients.put(to, new Client(to)); log("register " + to); }
            if (t == 'U') { if (clients.remove(to) != null) log("unregister " + to); continue; }
            Client c = clients.get(to);
            if (c == null) continue;                      // heartbeats and commands need a registration
            c.seen = System.currentTimeMillis();
            switch (t) {
                case 'S': c.spectrum = v != 0; break;
                case 'C': c.specCh = v; break;
                case 'P': c.pair = v; break;
                case 'L': c.loudness = v != 0; break;
                case 'W': c.gating = v; break;
                case 'D': c.dial = v != 0; break;
                case 'T': c.timecode = v != 0; break;
                case 'Y': c.history = true; break;
                case 'X': resetRequested = true; log("loudness reset"); break;
                default:
            }
        }
    }

    // ─── Streaming: one frame per 20 ms of audio ───
    static void stream() {
        int frame = Math.max(1, rate / 50), pos = 0, nFrame = 0;
        Loudness ld = new Loudness();
        long next = System.nanoTime();
        float[][] b = new float[ch][frame];
        // The frame's slots: each WAV channel's samples in its slot, empty slots silent.
        int[] slot = SLOTS[fmt];
        float[][] s = new float[slot[ch - 1] + 1][];
        for (int k = 0; k < s.length; k++) s[k] = new float[frame];
        for (int c = 0; c < ch; c++) s[slot[c]] = b[c];
        while (true) {
            for (int c = 0; c < ch; c++) for (int i = 0; i < frame; i++) b[c][i] = x[c][(pos + i) % len];
            pos = (pos + frame) % len;
            nFrame++;
            boolean block = ld.add(b, pos);
            long now = System.currentTimeMillis();
            clients.values().removeIf(c -> { boolean gone = now - c.seen > 5000; if (gone) log("no heartbeat, dropping " + c.to); return gone; });

            // Meter frame: peak and RMS (dBFS, floor -120) per slot; phase (0 in phase .. 255
            // opposed) of the slot pair (2k, 2k+1), worked out at its first slot, in both of its slots.
            ByteBuffer m = buf('M', 5 + 5 * s.length).put((byte) fmt).put((byte) s.length);
            long phase = 0;
            for (int c = 0; c < s.length; c++) {
                double pk = 0, sq = 0;
                for (float v : s[c]) { pk = Math.max(pk, Math.abs(v)); sq += v * v; }
                if ((c & 1) == 0) phase = c + 1 < s.length ? Math.round(Math.acos(corr(s[c], s[c + 1])) / Math.PI * 255) : 0;
                m.putShort(i16(Math.max(-120, 20 * Math.log10(pk)))).putShort(i16(Math.max(-120, 10 * Math.log10(sq / frame)))).put((byte) phase);
            }
            Map<Integer, ByteBuffer> gonio = new HashMap<>(), spec = new HashMap<>();
            final int end = pos;
            for (Client c : clients.values()) {
                try {
                    send(m, c.to);
                    send(gonio.computeIfAbsent(Math.min(c.pair, s.length - 1), p -> gonio(s, p)), c.to);
                    if (hw) continue;
                    if (c.spectrum && nFrame % 2 == 0) send(spec.computeIfAbsent(c.specCh % ch, k -> spectrum(k, end)), c.to);
                    if (c.loudness && block) send(ld.packet(c), c.to);
                    if (c.history) { c.history = false; send(ld.burst(), c.to); }
                } catch (IOException e) { log("send to " + c.to + ": " + e); }
            }
            next += frame * 1_000_000_000L / rate;
            long d = next - System.nanoTime();
            if (d > 0) sleep(d / 1_000_000);
        }
    }

    static double corr(float[] l, float[] r) {
        double lr = 0, ll = 0, rr = 0;
        for (int i = 0; i < l.length; i++) { lr += l[i] * r[i]; ll += l[i] * l[i]; rr += r[i] * r[i]; }
        return ll <= 0 || rr <= 0 ? 0 : Math.max(-1, Math.min(1, lr / Math.sqrt(ll * rr)));
    }

    static ByteBuffer gonio(float[][] b, int p) {
        float[] l = b[p], r = b[Math.min(p + 1, b.length - 1)];
        int step = Math.max(1, l.length / 128), n = l.length / step;
        ByteBuffer g = buf('G', 8 + 4 * n).put((byte) p).putShort((short) Math.round(corr(l, r) * 10000)).putShort((short) n);
        for (int i = 0; i < n; i++) g.putShort((short) Math.round(l[i * step] * 32767)).putShort((short) Math.round(r[i * step] * 32767));
        return g;
    }

    /** Hann-windowed 4096-point FFT of the last 4096 samples of channel c; bins 0..2048 in dBFS. */
    static ByteBuffer spectrum(int c, int end) {
        int n = 4096;
        double[] re = new double[n], im = new double[n];
        for (int i = 0; i < n; i++) re[i] = x[c][Math.floorMod(end - n + i, len)] * 0.5 * (1 - Math.cos(2 * Math.PI * i / n));
        for (int i = 1, j = 0; i < n; i++) {              // bit reversal
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; }
        }
        for (int size = 2; size <= n; size <<= 1) {
            double ang = -2 * Math.PI / size;
            for (int s = 0; s < n; s += size) for (int k = 0; k < size / 2; k++) {
                double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
                int u = s + k, v = u + size / 2;
                double tr = re[v] * wr - im[v] * wi, ti = re[v] * wi + im[v] * wr;
                re[v] = re[u] - tr; im[v] = im[u] - ti; re[u] += tr; im[u] += ti;
            }
        }
        int bins = n / 2 + 1;
        ByteBuffer f = buf('F', 6 + bins).put((byte) c).putShort((short) bins);
        for (int k = 0; k < bins; k++) {
            double db = 20 * Math.log10(Math.hypot(re[k], im[k]) * 4 / n + 1e-12);   // full-scale sine = 0 dB
            f.put((byte) Math.max(0, Math.min(255, Math.round(-db * 2))));
        }
        return f;
    }

    /** BS.1770 loudness over 100 ms blocks (5 frames), plus the stand-ins named in the header. */
    static class Loudness {
        final double[][] st = new double[ch][4];            // K-filter states: 2 biquads per channel
        final double[] sh, hp, g = new double[ch];
        final double[] sumK = new double[ch];
        double sumU, sumMid, sumSide, sumC, peak, uTotal;
        long uSamples;
        int frames, blockLen, nb;
        final double[] zr = new double[30], ur = new double[30];
        final boolean[] dr = new boolean[30];
        final List<double[]> gates = new ArrayList<>();     // {energy, dialogue} of 400 ms blocks above -70
        final List<Double> shortTerms = new ArrayList<>();
        final TreeMap<Integer, double[]> history = new TreeMap<>();
        double mom, stl, lra = Double.NaN, tp, dialMom, atsc, leqI, leqM, playhead;
        final double[] integ = new double[3], dialInteg = new double[3];
        double dialPct;
        boolean silent, atscSilent;

        Loudness() {
            double k = Math.tan(Math.PI * 1681.974450955533 / rate), q = 0.7071752369554196;
            double vh = Math.pow(10, 3.999843853973347 / 20), vb = Math.pow(vh, 0.4996667741545416), a0 = 1 + k / q + k * k;
            sh = new double[]{(vh + vb * k / q + k * k) / a0, 2 * (k * k - vh) / a0, (vh - vb * k / q + k * k) / a0, 2 * (k * k - 1) / a0, (1 - k / q + k * k) / a0};
            k = Math.tan(Math.PI * 38.13547087602444 / rate); q = 0.5003270373238773; a0 = 1 + k / q + k * k;
            hp = new double[]{1, -2, 1, 2 * (k * k - 1) / a0, (1 - k / q + k * k) / a0};
            boolean lfe = fmt == 4 || fmt == 6 || fmt == 8 || fmt == 10 || fmt == 12 || fmt == 14;
            int sur0 = lfe ? 4 : 3, surN = fmt == 3 || fmt == 4 ? 2 : fmt >= 5 ? 4 : 0;
            for (int c = 0; c < ch; c++) g[c] = lfe && c == 3 ? 0 : c >= sur0 && c < sur0 + surN ? 1.41 : 1;
        }

        static double lufs(double z) { return z > 0 ? -0.691 + 10 * Math.log10(z) : Double.NaN; }

        /** Feeds one frame; returns true when a 100 ms block has completed and the readings are new. */
        boolean add(float[][] b, int endPos) {
            if (resetRequested) {
                resetRequested = false;
                nb = 0; gates.clear(); shortTerms.clear(); history.clear(); peak = 0; uTotal = 0; uSamples = 0; lra = Double.NaN;
            }
            int n = b[0].length;
            for (int c = 0; c < ch; c++) {
                double[] s = st[c];
                for (int i = 0; i < n; i++) {
                    double v = b[c][i];
                    peak = Math.max(peak, Math.abs(v));
                    sumU += v * v;
                    double y = sh[0] * v + s[0]; s[0] = sh[1] * v - sh[3] * y + s[1]; s[1] = sh[2] * v - sh[4] * y;
                    double w = y + s[2]; s[2] = -2 * y - hp[3] * w + s[3]; s[3] = y - hp[4] * w;
                    sumK[c] += w * w;
                }
            }
            int cc = ch >= 3 ? 2 : -1;
            for (int i = 0; i < n; i++) {
                double l = b[0][i], r = ch > 1 ? b[1][i] : l;
                sumMid += (l + r) * (l + r) / 4; sumSide += (l - r) * (l - r) / 4;
                if (cc >= 0) sumC += b[cc][i] * b[cc][i];
            }
            blockLen += n;
            if (++frames < 5) return false;
            double z = 0;
            for (int c = 0; c < ch; c++) { z += g[c] * sumK[c] / blockLen; sumK[c] = 0; }
            int k = nb % 30;
            zr[k] = z; ur[k] = sumU / blockLen; uTotal += sumU; uSamples += blockLen;
            dr[k] = lufs(z) > -70 && 2 * sumMid + sumC >= 0.75 * (2 * sumMid + 2 * sumSide + sumC);
            sumU = sumMid = sumSide = sumC = 0; frames = 0; blockLen = 0;
            nb++;
            mom = lufs(mean(zr, 4)); stl = nb >= 30 ? lufs(mean(zr, 30)) : Double.NaN;
            leqM = 10 * Math.log10(mean(ur, 4) + 1e-20); leqI = 10 * Math.log10(uTotal / uSamples + 1e-20);
            tp = 20 * Math.log10(peak + 1e-20);
            dialMom = dr[k] ? mom : Double.NaN;
            double dz = 0; int dn = 0;
            for (int i = 0; i < Math.min(nb, 30); i++) if (dr[i]) { dz += zr[i]; dn++; }
            atsc = nb >= 30 && dn > 0 ? lufs(dz / dn) : Double.NaN;
            silent = !(mom > -70); atscSilent = dn == 0;
            if (nb >= 4 && mom > -70) gates.add(new double[]{mean(zr, 4), dr[k] ? 1 : 0});
            if (stl > -70) shortTerms.add(stl);
            if (nb % 10 == 0) lra = range();
            int dg = 0;
            for (double[] gt : gates) if (gt[1] > 0) dg++;
            dialPct = gates.isEmpty() ? Double.NaN : 100.0 * dg / gates.size();
            for (int m = 0; m < 3; m++) { integ[m] = integrated(m, false); dialInteg[m] = integrated(m, true); }
            playhead = (double) endPos / rate;
            if (!Double.isNaN(stl)) history.put((int) playhead, new double[]{stl, atsc});
            return true;
        }

        double mean(double[] ring, int count) {
            int have = Math.min(count, nb);
            double s = 0;
            for (int i = 0; i < have; i++) s += ring[Math.floorMod(nb - 1 - i, 30)];
            return have == 0 ? 0 : s / have;
        }

        /** Gating mode 0 = G10, 1 = G8 (relative gate -10 / -8 LU), 2 = ungated (absolute gate only). */
        double integrated(int mode, boolean dialogue) {
            double s = 0; int n = 0;
            for (double[] gt : gates) if (!dialogue || gt[1] > 0) { s += gt[0]; n++; }
            if (n == 0) return Double.NaN;
            if (mode == 2) return lufs(s / n);
            double rel = lufs(s / n) - (mode == 1 ? 8 : 10), s2 = 0; int n2 = 0;
            for (double[] gt : gates) if ((!dialogue || gt[1] > 0) && lufs(gt[0]) > rel) { s2 += gt[0]; n2++; }
            return n2 == 0 ? Double.NaN : lufs(s2 / n2);
        }

        /** Loudness range: 10th to 95th percentile of short-term values above -70 and above mean -20 LU. */
        double range() {
            if (shortTerms.isEmpty()) return Double.NaN;
            double e = 0;
            for (double v : shortTerms) e += Math.pow(10, (v + 0.691) / 10);
            double rel = lufs(e / shortTerms.size()) - 20;
            List<Double> v = new ArrayList<>();
            for (double s : shortTerms) if (s > rel) v.add(s);
            Collections.sort(v);
            return v.isEmpty() ? Double.NaN : v.get((int) Math.round(0.95 * (v.size() - 1))) - v.get((int) Math.round(0.10 * (v.size() - 1)));
        }

        ByteBuffer packet(Client c) {
            int m = Math.max(0, Math.min(2, c.gating));
            double nan = Double.NaN;
            String tc = "";
            if (c.timecode) {
                long fr = Math.round(playhead * 25);
                tc = String.format("%02d:%02d:%02d:%02d", fr / 90000, fr / 1500 % 60, fr / 25 % 60, fr % 25);
            }
            int flags = (mom == mom ? 1 : 0) | (stl == stl ? 2 : 0) | (c.dial && atsc == atsc ? 4 : 0)
                | (nb < 30 ? 8 | 16 : 0) | (silent ? 32 : 0) | (atscSilent ? 64 : 0);
            return buf('L', 33 + tc.length()).put((byte) flags)
                .putShort(i16(mom)).putShort(i16(stl)).putShort(i16(integ[m])).putShort(i16(lra)).putShort(i16(tp))
                .putShort(i16(c.dial ? dialInteg[m] : nan)).put((byte) (c.dial && dialPct == dialPct ? Math.round(dialPct) : 255))
                // Timeline offsets (LoudnessHistogramStore.decodeOffsets), half-second steps: the 3 s
                // short-term window is centred 1.5 s behind the playhead, the dialogue anchor 2 s;
                // the pseudo-integrator offsets keep the client's defaults (-1 s, -1.5 s).
                .put((byte) ((-4 & 0x3F) << 2)).put((byte) -3).put((byte) -2).put((byte) -3)
                .putShort(i16(c.dial ? dialMom : nan)).putShort(i16(c.dial ? atsc : nan))
                .putShort(i16(leqI)).putShort(i16(leqM)).putInt((int) Math.round(playhead * 1000))
                .put(tc.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }

        /** History burst: one (time, EBU short-term, ATSC short-term) cell per playhead second, newest 7000. */
        ByteBuffer burst() {
            List<Map.Entry<Integer, double[]>> e = new ArrayList<>(history.entrySet());
            e = e.subList(Math.max(0, e.size() - 7000), e.size());
            ByteBuffer h = buf('B', 5 + 8 * e.size()).putShort((short) e.size());
            for (Map.Entry<Integer, double[]> s : e) h.putInt(s.getKey() * 1000).putShort(i16(s.getValue()[0])).putShort(i16(s.getValue()[1]));
            return h;
        }
    }

    static ByteBuffer buf(char type, int size) { return ByteBuffer.allocate(size).put((byte) 'B').put((byte) 'M').put((byte) type); }

    /** dB / LUFS / LU in 1/100 units; NaN → -32768 (none), -inf clamps to -327.67. */
    static short i16(double v) { return v != v ? Short.MIN_VALUE : (short) Math.max(-32767, Math.min(32767, Math.round(v * 100))); }

    static void send(ByteBuffer b, InetSocketAddress to) throws IOException { sock.send(new DatagramPacket(b.array(), b.position(), to)); }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) { } }

    static void log(String s) { System.out.println("[MeterServer] " + s); System.out.flush(); }
}
