/*
 * libpaperscan_core: PaperScan's native engine, called through the static natives of
 * top.drarivan.paperscan.data.engine.NativeScanBridge. It finds the sheet of paper in a photo or a
 * camera Y plane, flattens it with a perspective warp, applies the scan filters, gives the PDF
 * compression table, writes PDF and DOCX files from JPEG pages, and holds the small text helpers
 * (safe file names, file sizes, fuzzy search). Pixels cross as direct ByteBuffers in the RGBA byte
 * order of Bitmap.copyPixelsToBuffer, or as ARGB int arrays; text crosses as UTF-8 byte arrays.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI_FN(name) Java_top_drarivan_paperscan_data_engine_NativeScanBridge_##name

/* ------------------------------------------------------------------ edge detection */

typedef struct { double x, y; } Pt;

/* Orders four corners as TL, TR, BR, BL: clockwise around their centre, starting nearest (0,0). */
static void order_corners(Pt *p) {
    double cx = (p[0].x + p[1].x + p[2].x + p[3].x) / 4, cy = (p[0].y + p[1].y + p[2].y + p[3].y) / 4;
    double ang[4];
    for (int i = 0; i < 4; i++) ang[i] = atan2(p[i].y - cy, p[i].x - cx);
    for (int i = 0; i < 4; i++)
        for (int j = i + 1; j < 4; j++)
            if (ang[j] < ang[i]) { double a = ang[i]; ang[i] = ang[j]; ang[j] = a; Pt t = p[i]; p[i] = p[j]; p[j] = t; }
    int first = 0;
    for (int i = 1; i < 4; i++) if (p[i].x + p[i].y < p[first].x + p[first].y) first = i;
    Pt out[4];
    for (int i = 0; i < 4; i++) out[i] = p[(first + i) % 4];
    memcpy(p, out, sizeof(out));
}

static double cross3(Pt o, Pt a, Pt b) { return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x); }

static int cmp_pt(const void *a, const void *b) {
    const Pt *p = a, *q = b;
    if (p->x != q->x) return p->x < q->x ? -1 : 1;
    return p->y < q->y ? -1 : (p->y > q->y);
}

/* Andrew's monotone chain; returns the hull size, hull written to out (capacity 2n). */
static int convex_hull(Pt *pts, int n, Pt *out) {
    qsort(pts, n, sizeof(Pt), cmp_pt);
    int k = 0;
    for (int i = 0; i < n; i++) {
        while (k >= 2 && cross3(out[k - 2], out[k - 1], pts[i]) <= 0) k--;
        out[k++] = pts[i];
    }
    for (int i = n - 2, t = k + 1; i >= 0; i--) {
        while (k >= t && cross3(out[k - 2], out[k - 1], pts[i]) <= 0) k--;
        out[k++] = pts[i];
    }
    return k > 1 ? k - 1 : k;
}

/*
 * Breadth-first fill from the tail seeds already in queue: 4-neighbours in state `from` (and, with
 * g, no brighter than t) take state `to`. Returns the number of pixels filled, seeds included.
 */
static int flood(uint8_t *state, int *queue, int tail, int w, int h, uint8_t from, uint8_t to, const uint8_t *g, int t) {
    for (int head = 0; head < tail;) {
        int i = queue[head++], x = i % w, y = i / w;
        int nb[4] = { x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1 };
        for (int k = 0; k < 4; k++)
            if (nb[k] >= 0 && state[nb[k]] == from && (!g || g[nb[k]] <= t)) { state[nb[k]] = to; queue[tail++] = nb[k]; }
    }
    return tail;
}

/*
 * Finds the sheet in a gray image: Otsu's threshold splits paper from desk, the dark pixels
 * reachable from the border are the desk, the largest remaining region is the sheet, and the four
 * hull points spanning the largest quadrilateral are its corners. Writes corners (pixels) and
 * returns a confidence in [0,1].
 */
static float detect_sheet(const uint8_t *g, int w, int h, Pt *corners) {
    int n = w * h;
    long hist[256] = {0};
    for (int i = 0; i < n; i++) hist[g[i]]++;
    double total = 0;
    for (int i = 0; i < 256; i++) total += (double)i * hist[i];
    double sumB = 0, wB = 0, best = -1;
    int t = 128;
    for (int i = 0; i < 256; i++) {
        wB += hist[i];
        if (wB == 0) continue;
        double wF = n - wB;
        if (wF == 0) break;
        sumB += (double)i * hist[i];
        double mB = sumB / wB, mF = (total - sumB) / wF;
        double between = wB * wF * (mB - mF) * (mB - mF);
        if (between > best) { best = between; t = i; }
    }
    uint8_t *state = calloc(n, 1); /* 1 desk, 2 sheet candidate, 3 chosen */
    int *queue = malloc(sizeof(int) * n);
    if (!state || !queue) { free(state); free(queue); return 0; }
    int tail = 0;
    for (int x = 0; x < w; x++) {
        int a = x, b = (h - 1) * w + x;
        if (g[a] <= t && !state[a]) { state[a] = 1; queue[tail++] = a; }
        if (g[b] <= t && !state[b]) { state[b] = 1; queue[tail++] = b; }
    }
    for (int y = 0; y < h; y++) {
        int a = y * w, b = y * w + w - 1;
        if (g[a] <= t && !state[a]) { state[a] = 1; queue[tail++] = a; }
        if (g[b] <= t && !state[b]) { state[b] = 1; queue[tail++] = b; }
    }
    flood(state, queue, tail, w, h, 0, 1, g, t);
    /* Largest 4-connected region of what is not desk. */
    int bestStart = -1, bestSize = 0;
    for (int s = 0; s < n; s++) {
        if (state[s]) continue;
        state[s] = 2; queue[0] = s;
        int size = flood(state, queue, 1, w, h, 0, 2, NULL, 0);
        if (size > bestSize) { bestSize = size; bestStart = s; }
    }
    float confidence = 0;
    if (bestStart >= 0 && bestSize > n / 100) {
        state[bestStart] = 3; queue[0] = bestStart;
        flood(state, queue, 1, w, h, 2, 3, NULL, 0);
        Pt *pts = malloc(sizeof(Pt) * 4 * h), *hull = malloc(sizeof(Pt) * 8 * h);
        int np = 0;
        double sumIn = 0, sumOut = 0;
        long nOut = 0;
        for (int y = 0; y < h; y++) {
            int xl = -1, xr = -1;
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (state[i] == 3) { if (xl < 0) xl = x; xr = x; sumIn += g[i]; }
                else if (state[i] == 1) { sumOut += g[i]; nOut++; }
            }
            if (xl >= 0) {
                pts[np++] = (Pt){ xl, y }; pts[np++] = (Pt){ xl, y + 1 };
                pts[np++] = (Pt){ xr + 1, y }; pts[np++] = (Pt){ xr + 1, y + 1 };
            }
        }
        int nh = convex_hull(pts, np, hull);
        if (nh >= 4) {
            int a = 0, b = 1;
            double far = -1;
            for (int i = 0; i < nh; i++)
                for (int j = i + 1; j < nh; j++) {
                    double d = (hull[i].x - hull[j].x) * (hull[i].x - hull[j].x) + (hull[i].y - hull[j].y) * (hull[i].y - hull[j].y);
                    if (d > far) { far = d; a = i; b = j; }
                }
            int c = -1, d = -1;
            double maxPos = 0, maxNeg = 0;
            for (int i = 0; i < nh; i++) {
                double s = cross3(hull[a], hull[b], hull[i]);
                if (s > maxPos) { maxPos = s; c = i; }
                if (s < maxNeg) { maxNeg = s; d = i; }
            }
            if (c >= 0 && d >= 0) {
                corners[0] = hull[a]; corners[1] = hull[c]; corners[2] = hull[b]; corners[3] = hull[d];
                order_corners(corners);
                double quadArea = (maxPos - maxNeg) / 2;
                double fill = quadArea > 0 ? bestSize / quadArea : 0;
                if (fill > 1) fill = 1 / fill;
                double areaFrac = quadArea / n;
                double contrast = nOut > 0 ? (sumIn / bestSize - sumOut / nOut) / 255.0 : 0;
                double c1 = fill * fill * fill * fill;
                double c2 = areaFrac / 0.2 > 1 ? 1 : areaFrac / 0.2;
                double c3 = contrast / 0.3 > 1 ? 1 : (contrast > 0 ? contrast / 0.3 : 0);
                double conf = c1 * c2 * c3 * (areaFrac > 0.97 ? 0.2 : 1);
                confidence = (float)(conf < 0 ? 0 : conf > 1 ? 1 : conf);
            }
        }
        free(pts); free(hull);
    }
    free(state); free(queue);
    return confidence;
}

static jfloatArray quad_result(JNIEnv *env, const Pt *c, float confidence, double w, double h) {
    float out[9];
    if (confidence <= 0) {
        const float def[9] = { 0.08f, 0.08f, 0.92f, 0.08f, 0.92f, 0.92f, 0.08f, 0.92f, 0 };
        memcpy(out, def, sizeof(out));
    } else {
        for (int i = 0; i < 4; i++) { out[i * 2] = (float)(c[i].x / w); out[i * 2 + 1] = (float)(c[i].y / h); }
        out[8] = confidence;
    }
    jfloatArray arr = (*env)->NewFloatArray(env, 9);
    if (arr) (*env)->SetFloatArrayRegion(env, arr, 0, 9, out);
    return arr;
}

JNIEXPORT jfloatArray JNICALL JNI_FN(nativeDetectDocumentQuadArgb)(JNIEnv *env, jclass cls, jintArray argb, jint w, jint h) {
    Pt c[4] = {{0}};
    if (!argb || w < 8 || h < 8 || (*env)->GetArrayLength(env, argb) < w * h) return quad_result(env, c, 0, 1, 1);
    jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
    uint8_t *g = malloc((size_t)w * h);
    for (int i = 0; i < w * h; i++) {
        uint32_t p = (uint32_t)px[i];
        g[i] = (uint8_t)((((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, argb, px, JNI_ABORT);
    float conf = detect_sheet(g, w, h, c);
    free(g);
    return quad_result(env, c, conf, w, h);
}

JNIEXPORT jfloatArray JNICALL JNI_FN(nativeDetectDocumentQuadY)(JNIEnv *env, jclass cls, jobject yBuffer, jint w, jint h,
                                                              jint rowStride, jint pixelStride, jint rotation) {
    Pt c[4] = {{0}};
    const uint8_t *y = yBuffer ? (*env)->GetDirectBufferAddress(env, yBuffer) : NULL;
    jlong cap = yBuffer ? (*env)->GetDirectBufferCapacity(env, yBuffer) : 0;
    if (!y || w < 8 || h < 8 || pixelStride < 1 || rowStride < w * pixelStride ||
        cap < (jlong)(h - 1) * rowStride + (jlong)(w - 1) * pixelStride + 1) return quad_result(env, c, 0, 1, 1);
    /* Box-average down to a longer edge of about 320 pixels. */
    int step = ((w > h ? w : h) + 319) / 320;
    int gw = w / step, gh = h / step;
    uint8_t *g = malloc((size_t)gw * gh);
    for (int j = 0; j < gh; j++)
        for (int i = 0; i < gw; i++) {
            int sum = 0;
            for (int dy = 0; dy < step; dy++)
                for (int dx = 0; dx < step; dx++) sum += y[(j * step + dy) * rowStride + (i * step + dx) * pixelStride];
            g[j * gw + i] = (uint8_t)(sum / (step * step));
        }
    float conf = detect_sheet(g, gw, gh, c);
    free(g);
    if (conf <= 0) return quad_result(env, c, 0, 1, 1);
    /* Turn the corners with the frame: the upright picture is the sensor's turned clockwise. */
    for (int i = 0; i < 4; i++) {
        double nx = c[i].x / gw, ny = c[i].y / gh, rx = nx, ry = ny;
        switch (((rotation % 360) + 360) % 360) {
            case 90: rx = 1 - ny; ry = nx; break;
            case 180: rx = 1 - nx; ry = 1 - ny; break;
            case 270: rx = ny; ry = 1 - nx; break;
        }
        c[i].x = rx; c[i].y = ry;
    }
    order_corners(c);
    return quad_result(env, c, conf, 1, 1);
}

/* ------------------------------------------------------------------ perspective warp */

JNIEXPORT jintArray JNICALL JNI_FN(nativeComputeWarpSize)(JNIEnv *env, jclass cls, jdoubleArray quadPx, jint maxEdge) {
    int out[2] = { 1, 1 };
    if (quadPx && (*env)->GetArrayLength(env, quadPx) >= 8) {
        double q[8];
        (*env)->GetDoubleArrayRegion(env, quadPx, 0, 8, q);
        double top = hypot(q[2] - q[0], q[3] - q[1]), bottom = hypot(q[4] - q[6], q[5] - q[7]);
        double left = hypot(q[6] - q[0], q[7] - q[1]), right = hypot(q[4] - q[2], q[5] - q[3]);
        double w = top > bottom ? top : bottom, h = left > right ? left : right;
        double longer = w > h ? w : h;
        double s = (maxEdge > 0 && longer > maxEdge) ? maxEdge / longer : 1.0;
        out[0] = (int)lround(w * s); out[1] = (int)lround(h * s);
        if (out[0] < 1) out[0] = 1;
        if (out[1] < 1) out[1] = 1;
    }
    jintArray arr = (*env)->NewIntArray(env, 2);
    if (arr) (*env)->SetIntArrayRegion(env, arr, 0, 2, out);
    return arr;
}

/* Solves the 8x8 system for the homography taking the unit-less rectangle (0,0)-(w,h) to q. */
static int homography(double w, double h, const double *q, double *H) {
    double src[4][2] = { {0, 0}, {w, 0}, {w, h}, {0, h} };
    double A[8][9];
    for (int i = 0; i < 4; i++) {
        double x = src[i][0], y = src[i][1], u = q[i * 2], v = q[i * 2 + 1];
        double r1[9] = { x, y, 1, 0, 0, 0, -u * x, -u * y, u };
        double r2[9] = { 0, 0, 0, x, y, 1, -v * x, -v * y, v };
        memcpy(A[i * 2], r1, sizeof(r1));
        memcpy(A[i * 2 + 1], r2, sizeof(r2));
    }
    for (int col = 0; col < 8; col++) {
        int piv = col;
        for (int r = col + 1; r < 8; r++) if (fabs(A[r][col]) > fabs(A[piv][col])) piv = r;
        if (fabs(A[piv][col]) < 1e-12) return 0;
        if (piv != col) for (int k = 0; k < 9; k++) { double t = A[col][k]; A[col][k] = A[piv][k]; A[piv][k] = t; }
        for (int r = 0; r < 8; r++) {
            if (r == col) continue;
            double f = A[r][col] / A[col][col];
            for (int k = col; k < 9; k++) A[r][k] -= f * A[col][k];
        }
    }
    for (int i = 0; i < 8; i++) H[i] = A[i][8] / A[i][i];
    H[8] = 1;
    return 1;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativePerspectiveWarpRgbaBuffer)(JNIEnv *env, jclass cls, jobject srcBuf, jint sw, jint sh,
                                                                 jdoubleArray quadPx, jobject dstBuf, jint dw, jint dh) {
    if (!srcBuf || !dstBuf || !quadPx || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) return JNI_FALSE;
    const uint8_t *src = (*env)->GetDirectBufferAddress(env, srcBuf);
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, dstBuf);
    if (!src || !dst || (*env)->GetArrayLength(env, quadPx) < 8) return JNI_FALSE;
    if ((*env)->GetDirectBufferCapacity(env, srcBuf) < (jlong)sw * sh * 4 ||
        (*env)->GetDirectBufferCapacity(env, dstBuf) < (jlong)dw * dh * 4) return JNI_FALSE;
    double q[8], H[9];
    (*env)->GetDoubleArrayRegion(env, quadPx, 0, 8, q);
    if (!homography(dw, dh, q, H)) return JNI_FALSE;
    for (int y = 0; y < dh; y++) {
        for (int x = 0; x < dw; x++) {
            double fx = x + 0.5, fy = y + 0.5;
            double den = H[6] * fx + H[7] * fy + H[8];
            double u = (H[0] * fx + H[1] * fy + H[2]) / den - 0.5;
            double v = (H[3] * fx + H[4] * fy + H[5]) / den - 0.5;
            if (u < 0) u = 0;
            if (v < 0) v = 0;
            if (u > sw - 1) u = sw - 1;
            if (v > sh - 1) v = sh - 1;
            int x0 = (int)u, y0 = (int)v;
            int x1 = x0 + 1 < sw ? x0 + 1 : x0, y1 = y0 + 1 < sh ? y0 + 1 : y0;
            double ax = u - x0, ay = v - y0;
            const uint8_t *p00 = src + ((size_t)y0 * sw + x0) * 4, *p01 = src + ((size_t)y0 * sw + x1) * 4;
            const uint8_t *p10 = src + ((size_t)y1 * sw + x0) * 4, *p11 = src + ((size_t)y1 * sw + x1) * 4;
            uint8_t *o = dst + ((size_t)y * dw + x) * 4;
            for (int k = 0; k < 4; k++) {
                double top = p00[k] + (p01[k] - p00[k]) * ax, bottom = p10[k] + (p11[k] - p10[k]) * ax;
                o[k] = (uint8_t)(top + (bottom - top) * ay + 0.5);
            }
        }
    }
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ scan filters */

static uint8_t clamp255(double v) { return (uint8_t)(v < 0 ? 0 : v > 255 ? 255 : v + 0.5); }

/* Summed-area table of luminance, (w+1)*(h+1); the local mean uses a window of 2r+1. */
static double local_mean(const double *sat, int w, int h, int x, int y, int r) {
    int x0 = x - r < 0 ? 0 : x - r, y0 = y - r < 0 ? 0 : y - r;
    int x1 = x + r + 1 > w ? w : x + r + 1, y1 = y + r + 1 > h ? h : y + r + 1;
    double s = sat[(size_t)y1 * (w + 1) + x1] - sat[(size_t)y0 * (w + 1) + x1] - sat[(size_t)y1 * (w + 1) + x0] + sat[(size_t)y0 * (w + 1) + x0];
    return s / ((double)(x1 - x0) * (y1 - y0));
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeApplyScanFilterRgbaBuffer)(JNIEnv *env, jclass cls, jobject buf, jint w, jint h, jint mode) {
    if (!buf || w <= 0 || h <= 0 || mode < 0 || mode > 3) return JNI_FALSE;
    uint8_t *px = (*env)->GetDirectBufferAddress(env, buf);
    if (!px || (*env)->GetDirectBufferCapacity(env, buf) < (jlong)w * h * 4) return JNI_FALSE;
    size_t n = (size_t)w * h;
    if (mode == 0) return JNI_TRUE;
    if (mode == 2) {
        for (size_t i = 0; i < n; i++) {
            uint8_t *p = px + i * 4;
            uint8_t l = clamp255(0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2]);
            p[0] = p[1] = p[2] = l;
        }
        return JNI_TRUE;
    }
    double *sat = calloc((size_t)(w + 1) * (h + 1), sizeof(double));
    if (!sat) return JNI_FALSE;
    for (int y = 0; y < h; y++) {
        double row = 0;
        for (int x = 0; x < w; x++) {
            const uint8_t *p = px + ((size_t)y * w + x) * 4;
            row += 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
            sat[(size_t)(y + 1) * (w + 1) + x + 1] = sat[(size_t)y * (w + 1) + x + 1] + row;
        }
    }
    int longer = w > h ? w : h;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            uint8_t *p = px + ((size_t)y * w + x) * 4;
            double l = 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
            if (mode == 3) {
                /* Black where the pixel is clearly darker than its neighbourhood, else white. */
                double mean = local_mean(sat, w, h, x, y, longer / 32 + 2);
                uint8_t v = (l < mean * 0.85 && l < 200) ? 0 : 255;
                p[0] = p[1] = p[2] = v;
            } else {
                /* Magic colour: divide by the local background, then stretch the contrast. */
                double bg = local_mean(sat, w, h, x, y, longer / 12 + 2);
                if (bg < 40) bg = 40;
                double gain = 255.0 / bg * 1.1;
                for (int k = 0; k < 3; k++) {
                    double v = p[k] * gain;
                    p[k] = clamp255((v - 30) * 255.0 / 225.0);
                }
            }
        }
    }
    free(sat);
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL JNI_FN(nativeComputeCompressionParams)(JNIEnv *env, jclass cls, jint level) {
    int out[2] = { 1654, 78 };
    if (level == 0) { out[0] = 1240; out[1] = 60; }
    else if (level == 2) { out[0] = 2480; out[1] = 90; }
    jintArray arr = (*env)->NewIntArray(env, 2);
    if (arr) (*env)->SetIntArrayRegion(env, arr, 0, 2, out);
    return arr;
}

/* ------------------------------------------------------------------ shared helpers */

typedef struct { char *data; size_t len, cap; } Buf;

static int buf_add(Buf *b, const void *p, size_t n) {
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap : 4096;
        while (cap < b->len + n) cap *= 2;
        char *d = realloc(b->data, cap);
        if (!d) return 0;
        b->data = d; b->cap = cap;
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
    return 1;
}

static int buf_printf(Buf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
#include <stdarg.h>
static int buf_printf(Buf *b, const char *fmt, ...) {
    char tmp[1024];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof(tmp), fmt, ap);
    va_end(ap);
    return n >= 0 && n < (int)sizeof(tmp) && buf_add(b, tmp, (size_t)n);
}

static char *jbytes_to_cstr(JNIEnv *env, jbyteArray arr) {
    if (!arr) return NULL;
    jsize n = (*env)->GetArrayLength(env, arr);
    char *s = malloc((size_t)n + 1);
    if (!s) return NULL;
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

static jbyteArray cstr_to_jbytes(JNIEnv *env, const char *s, size_t n) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)n);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)s);
    return arr;
}

static int read_file(const char *path, Buf *out) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    char chunk[65536];
    size_t n;
    int ok = 1;
    while ((n = fread(chunk, 1, sizeof(chunk), f)) > 0) if (!buf_add(out, chunk, n)) { ok = 0; break; }
    fclose(f);
    return ok && out->len > 0;
}

/* Decodes one UTF-8 sequence; returns its length, or 1 with U+FFFD for a bad byte. */
static int utf8_next(const unsigned char *s, size_t n, uint32_t *cp) {
    if (s[0] < 0x80) { *cp = s[0]; return 1; }
    int len = (s[0] & 0xE0) == 0xC0 ? 2 : (s[0] & 0xF0) == 0xE0 ? 3 : (s[0] & 0xF8) == 0xF0 ? 4 : 0;
    if (len == 0 || (size_t)len > n) { *cp = 0xFFFD; return 1; }
    uint32_t c = s[0] & (0x7F >> len);
    for (int i = 1; i < len; i++) {
        if ((s[i] & 0xC0) != 0x80) { *cp = 0xFFFD; return 1; }
        c = (c << 6) | (s[i] & 0x3F);
    }
    *cp = c;
    return len;
}

/* Writes the buffer to path through a temporary file; returns the size, or -1 leaving no file. */
static jlong write_atomic(const char *path, const Buf *b) {
    size_t pl = strlen(path);
    char *tmp = malloc(pl + 8);
    if (!tmp) return -1;
    snprintf(tmp, pl + 8, "%s.part", path);
    FILE *f = fopen(tmp, "wb");
    int ok = f && fwrite(b->data, 1, b->len, f) == b->len;
    if (f && fclose(f) != 0) ok = 0;
    if (ok && rename(tmp, path) != 0) ok = 0;
    if (!ok) { unlink(tmp); unlink(path); }
    free(tmp);
    return ok ? (jlong)b->len : -1;
}

/* ------------------------------------------------------------------ PDF writer */

/* Number of colour components in a JPEG's frame header, or 0 when none is found. */
static int jpeg_components(const unsigned char *d, size_t n) {
    if (n < 4 || d[0] != 0xFF || d[1] != 0xD8) return 0;
    size_t i = 2;
    while (i + 4 <= n) {
        if (d[i] != 0xFF) return 0;
        unsigned char m = d[i + 1];
        if (m == 0xFF) { i++; continue; }
        size_t len = ((size_t)d[i + 2] << 8) | d[i + 3];
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) return i + 9 < n ? d[i + 9] : 0;
        if (m == 0xDA || m == 0xD9) return 0;
        i += 2 + len;
    }
    return 0;
}

/* Appends the title as a PDF text string: literal for ASCII, UTF-16BE hex with a BOM otherwise. */
static int pdf_text_string(Buf *b, const char *s) {
    size_t n = strlen(s);
    int ascii = 1;
    for (size_t i = 0; i < n; i++) if ((unsigned char)s[i] >= 0x80 || (unsigned char)s[i] < 0x20) ascii = 0;
    if (ascii) {
        buf_add(b, "(", 1);
        for (size_t i = 0; i < n; i++) {
            if (s[i] == '(' || s[i] == ')' || s[i] == '\\') buf_add(b, "\\", 1);
            buf_add(b, s + i, 1);
        }
        return buf_add(b, ")", 1);
    }
    buf_add(b, "<FEFF", 5);
    for (size_t i = 0; i < n;) {
        uint32_t cp;
        i += utf8_next((const unsigned char *)s + i, n - i, &cp);
        if (cp >= 0x10000) {
            cp -= 0x10000;
            buf_printf(b, "%04X%04X", 0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF));
        } else {
            buf_printf(b, "%04X", cp);
        }
    }
    return buf_add(b, ">", 1);
}

JNIEXPORT jlong JNICALL JNI_FN(nativeWritePdfFromJpegFiles)(JNIEnv *env, jclass cls, jbyteArray outPath, jbyteArray titleUtf8,
                                                          jobjectArray jpegs, jintArray ptW, jintArray ptH,
                                                          jintArray pxW, jintArray pxH, jbyteArray grayFlags) {
    if (!outPath || !jpegs || !ptW || !ptH || !pxW || !pxH) return -1;
    int count = (*env)->GetArrayLength(env, jpegs);
    if (count <= 0 || (*env)->GetArrayLength(env, ptW) < count || (*env)->GetArrayLength(env, ptH) < count ||
        (*env)->GetArrayLength(env, pxW) < count || (*env)->GetArrayLength(env, pxH) < count) return -1;
    char *path = jbytes_to_cstr(env, outPath);
    char *title = titleUtf8 ? jbytes_to_cstr(env, titleUtf8) : strdup("");
    jint *pw = (*env)->GetIntArrayElements(env, ptW, NULL), *ph = (*env)->GetIntArrayElements(env, ptH, NULL);
    jint *iw = (*env)->GetIntArrayElements(env, pxW, NULL), *ih = (*env)->GetIntArrayElements(env, pxH, NULL);
    long *offsets = calloc((size_t)3 * count + 4, sizeof(long));
    Buf pdf = {0};
    int ok = path && title && offsets;
    /* Objects: 1 catalog, 2 page tree, 3 info, then per page i: 4+3i page, 5+3i content, 6+3i image. */
    int objects = 3 + 3 * count;
    if (ok) ok = buf_add(&pdf, "%PDF-1.4\n%\xE2\xE3\xCF\xD3\n", 15);
    if (ok) {
        offsets[1] = (long)pdf.len;
        ok = buf_printf(&pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets[2] = (long)pdf.len;
        ok = ok && buf_printf(&pdf, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", count);
        for (int i = 0; ok && i < count; i++) ok = buf_printf(&pdf, " %d 0 R", 4 + 3 * i);
        ok = ok && buf_printf(&pdf, " ] >>\nendobj\n");
        offsets[3] = (long)pdf.len;
        ok = ok && buf_printf(&pdf, "3 0 obj\n<< /Title ") && pdf_text_string(&pdf, title) &&
             buf_printf(&pdf, " /Producer (PaperScan) >>\nendobj\n");
    }
    for (int i = 0; ok && i < count; i++) {
        jbyteArray jp = (*env)->GetObjectArrayElement(env, jpegs, i);
        char *jpath = jbytes_to_cstr(env, jp);
        Buf jpg = {0};
        ok = jpath && read_file(jpath, &jpg) && pw[i] > 0 && ph[i] > 0 && iw[i] > 0 && ih[i] > 0;
        int comps = ok ? jpeg_components((unsigned char *)jpg.data, jpg.len) : 0;
        ok = ok && (comps == 1 || comps == 3 || comps == 4);
        if (ok) {
            const char *cs = comps == 1 ? "/DeviceGray" : comps == 4 ? "/DeviceCMYK" : "/DeviceRGB";
            double s = fmin((double)pw[i] / iw[i], (double)ph[i] / ih[i]);
            double dw = iw[i] * s, dh = ih[i] * s, ox = (pw[i] - dw) / 2, oy = (ph[i] - dh) / 2;
            char content[160];
            int cl = snprintf(content, sizeof(content), "q %.3f 0 0 %.3f %.3f %.3f cm /Im0 Do Q\n", dw, dh, ox, oy);
            int po = 4 + 3 * i;
            offsets[po] = (long)pdf.len;
            ok = buf_printf(&pdf, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Contents %d 0 R "
                            "/Resources << /XObject << /Im0 %d 0 R >> >> >>\nendobj\n", po, pw[i], ph[i], po + 1, po + 2);
            offsets[po + 1] = (long)pdf.len;
            ok = ok && buf_printf(&pdf, "%d 0 obj\n<< /Length %d >>\nstream\n%sendstream\nendobj\n", po + 1, cl, content);
            offsets[po + 2] = (long)pdf.len;
            ok = ok && buf_printf(&pdf, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace %s "
                                  "/BitsPerComponent 8 /Filter /DCTDecode /Length %zu >>\nstream\n",
                                  po + 2, iw[i], ih[i], cs, jpg.len) &&
                 buf_add(&pdf, jpg.data, jpg.len) && buf_printf(&pdf, "\nendstream\nendobj\n");
        }
        free(jpg.data);
        free(jpath);
        if (jp) (*env)->DeleteLocalRef(env, jp);
    }
    jlong written = -1;
    if (ok) {
        long xref = (long)pdf.len;
        ok = buf_printf(&pdf, "xref\n0 %d\n0000000000 65535 f \n", objects + 1);
        for (int i = 1; ok && i <= objects; i++) ok = buf_printf(&pdf, "%010ld 00000 n \n", offsets[i]);
        ok = ok && buf_printf(&pdf, "trailer\n<< /Size %d /Root 1 0 R /Info 3 0 R >>\nstartxref\n%ld\n%%%%EOF\n", objects + 1, xref);
        if (ok) written = write_atomic(path, &pdf);
    }
    (*env)->ReleaseIntArrayElements(env, ptW, pw, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ptH, ph, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pxW, iw, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pxH, ih, JNI_ABORT);
    free(pdf.data); free(offsets); free(path); free(title);
    return written;
}

/* ------------------------------------------------------------------ DOCX writer */

static uint32_t crc32_of(const char *data, size_t n) {
    static uint32_t table[256];
    static int ready = 0;
    if (!ready) {
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t c = i;
            for (int k = 0; k < 8; k++) c = (c & 1) ? 0xEDB88320u ^ (c >> 1) : c >> 1;
            table[i] = c;
        }
        ready = 1;
    }
    uint32_t c = 0xFFFFFFFFu;
    for (size_t i = 0; i < n; i++) c = table[(c ^ (unsigned char)data[i]) & 255] ^ (c >> 8);
    return c ^ 0xFFFFFFFFu;
}

static void put16(unsigned char *p, unsigned v) { p[0] = v & 255; p[1] = (v >> 8) & 255; }
static void put32(unsigned char *p, uint32_t v) { put16(p, v & 0xFFFF); put16(p + 2, v >> 16); }

typedef struct { Buf out, central; int entries; } Zip;

/* Adds one stored (uncompressed) entry. */
static int zip_add(Zip *z, const char *name, const char *data, size_t n) {
    size_t nl = strlen(name);
    uint32_t crc = crc32_of(data, n), offset = (uint32_t)z->out.len;
    unsigned char lh[30] = {0}, ch[46] = {0};
    put32(lh, 0x04034b50); put16(lh + 4, 20); put16(lh + 10, 0); put16(lh + 12, 0x21);
    put32(lh + 14, crc); put32(lh + 18, (uint32_t)n); put32(lh + 22, (uint32_t)n); put16(lh + 26, (unsigned)nl);
    put32(ch, 0x02014b50); put16(ch + 4, 20); put16(ch + 6, 20); put16(ch + 14, 0x21);
    put32(ch + 16, crc); put32(ch + 20, (uint32_t)n); put32(ch + 24, (uint32_t)n); put16(ch + 28, (unsigned)nl);
    put32(ch + 42, offset);
    z->entries++;
    return buf_add(&z->out, lh, 30) && buf_add(&z->out, name, nl) && buf_add(&z->out, data, n) &&
           buf_add(&z->central, ch, 46) && buf_add(&z->central, name, nl);
}

static int zip_finish(Zip *z) {
    unsigned char end[22] = {0};
    put32(end, 0x06054b50); put16(end + 8, (unsigned)z->entries); put16(end + 10, (unsigned)z->entries);
    put32(end + 12, (uint32_t)z->central.len); put32(end + 16, (uint32_t)z->out.len);
    return buf_add(&z->out, z->central.data, z->central.len) && buf_add(&z->out, end, 22);
}

static int xml_escape(Buf *b, const char *s) {
    int ok = 1;
    for (; ok && *s; s++) {
        switch (*s) {
            case '&': ok = buf_add(b, "&amp;", 5); break;
            case '<': ok = buf_add(b, "&lt;", 4); break;
            case '>': ok = buf_add(b, "&gt;", 4); break;
            case '"': ok = buf_add(b, "&quot;", 6); break;
            default: ok = (unsigned char)*s < 0x20 ? 1 : buf_add(b, s, 1);
        }
    }
    return ok;
}

JNIEXPORT jlong JNICALL JNI_FN(nativeWriteDocxFromJpegFiles)(JNIEnv *env, jclass cls, jbyteArray outPath, jbyteArray titleUtf8,
                                                           jobjectArray jpegs, jintArray ptW, jintArray ptH) {
    if (!outPath || !jpegs || !ptW || !ptH) return -1;
    int count = (*env)->GetArrayLength(env, jpegs);
    if (count <= 0 || (*env)->GetArrayLength(env, ptW) < count || (*env)->GetArrayLength(env, ptH) < count) return -1;
    char *path = jbytes_to_cstr(env, outPath);
    char *title = titleUtf8 ? jbytes_to_cstr(env, titleUtf8) : strdup("");
    jint *pw = (*env)->GetIntArrayElements(env, ptW, NULL), *ph = (*env)->GetIntArrayElements(env, ptH, NULL);
    Zip z = {0};
    Buf doc = {0}, rels = {0}, core = {0};
    int ok = path && title;
    int maxW = 0, maxH = 0;
    for (int i = 0; i < count; i++) { if (pw[i] > maxW) maxW = pw[i]; if (ph[i] > maxH) maxH = ph[i]; }
    ok = ok && maxW > 0 && maxH > 0;
    static const char types[] =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
        "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
        "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
        "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
        "<Default Extension=\"jpeg\" ContentType=\"image/jpeg\"/>"
        "<Override PartName=\"/word/document.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/>"
        "<Override PartName=\"/docProps/core.xml\" ContentType=\"application/vnd.openxmlformats-package.core-properties+xml\"/>"
        "</Types>";
    static const char rootRels[] =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
        "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
        "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/>"
        "<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties\" Target=\"docProps/core.xml\"/>"
        "</Relationships>";
    ok = ok && zip_add(&z, "[Content_Types].xml", types, sizeof(types) - 1) && zip_add(&z, "_rels/.rels", rootRels, sizeof(rootRels) - 1);
    ok = ok && buf_printf(&doc, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
        "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" "
        "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" "
        "xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\" "
        "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" "
        "xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\"><w:body>");
    ok = ok && buf_printf(&rels, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
        "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
    for (int i = 0; ok && i < count; i++) {
        jbyteArray jp = (*env)->GetObjectArrayElement(env, jpegs, i);
        char *jpath = jbytes_to_cstr(env, jp);
        Buf jpg = {0};
        char media[64];
        snprintf(media, sizeof(media), "word/media/image%d.jpeg", i + 1);
        ok = jpath && read_file(jpath, &jpg) && pw[i] > 0 && ph[i] > 0 && zip_add(&z, media, jpg.data, jpg.len);
        long cx = (long)pw[i] * 12700, cy = (long)ph[i] * 12700;
        ok = ok && buf_printf(&rels, "<Relationship Id=\"rId%d\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" "
                              "Target=\"media/image%d.jpeg\"/>", i + 1, i + 1);
        ok = ok && buf_printf(&doc, "<w:p><w:pPr><w:spacing w:before=\"0\" w:after=\"0\" w:line=\"240\" w:lineRule=\"auto\"/></w:pPr>%s",
                              i > 0 ? "<w:r><w:br w:type=\"page\"/></w:r>" : "");
        ok = ok && buf_printf(&doc, "<w:r><w:drawing><wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">"
                              "<wp:extent cx=\"%ld\" cy=\"%ld\"/><wp:docPr id=\"%d\" name=\"Page %d\"/>"
                              "<a:graphic><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">",
                              cx, cy, i + 1, i + 1);
        ok = ok && buf_printf(&doc, "<pic:pic><pic:nvPicPr><pic:cNvPr id=\"%d\" name=\"image%d.jpeg\"/><pic:cNvPicPr/></pic:nvPicPr>"
                              "<pic:blipFill><a:blip r:embed=\"rId%d\"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>",
                              i + 1, i + 1, i + 1);
        ok = ok && buf_printf(&doc, "<pic:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"%ld\" cy=\"%ld\"/></a:xfrm>"
                              "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></pic:spPr></pic:pic>"
                              "</a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>", cx, cy);
        free(jpg.data);
        free(jpath);
        if (jp) (*env)->DeleteLocalRef(env, jp);
    }
    ok = ok && buf_printf(&doc, "<w:sectPr><w:pgSz w:w=\"%d\" w:h=\"%d\"/><w:pgMar w:top=\"0\" w:right=\"0\" w:bottom=\"0\" "
                          "w:left=\"0\" w:header=\"0\" w:footer=\"0\" w:gutter=\"0\"/></w:sectPr></w:body></w:document>",
                          maxW * 20, maxH * 20 + 240);
    ok = ok && buf_printf(&rels, "</Relationships>");
    ok = ok && buf_printf(&core, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
        "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" "
        "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>") && xml_escape(&core, title) &&
        buf_printf(&core, "</dc:title><dc:creator>PaperScan</dc:creator></cp:coreProperties>");
    ok = ok && zip_add(&z, "word/document.xml", doc.data, doc.len) && zip_add(&z, "word/_rels/document.xml.rels", rels.data, rels.len) &&
         zip_add(&z, "docProps/core.xml", core.data, core.len) && zip_finish(&z);
    jlong written = ok ? write_atomic(path, &z.out) : -1;
    (*env)->ReleaseIntArrayElements(env, ptW, pw, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ptH, ph, JNI_ABORT);
    free(z.out.data); free(z.central.data); free(doc.data); free(rels.data); free(core.data); free(path); free(title);
    return written;
}

/* ------------------------------------------------------------------ text helpers */

/* Letters and digits of any script: everything above ASCII except punctuation, symbol and space blocks. */
static int is_letter_or_digit(uint32_t c) {
    if (c < 0x80) return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    if (c < 0xC0) return c == 0xAA || c == 0xB5 || c == 0xBA;
    if (c == 0xD7 || c == 0xF7 || c == 0xFFFD) return 0;
    if ((c >= 0x2000 && c <= 0x2BFF) || (c >= 0x3000 && c <= 0x303F) || (c >= 0xD800 && c <= 0xF8FF) ||
        (c >= 0xFE00 && c <= 0xFE6F) || (c >= 0xFF00 && c <= 0xFF0F) || (c >= 0xFF1A && c <= 0xFF20) ||
        (c >= 0xFFF0 && c <= 0xFFFF) || (c >= 0x1F000 && c <= 0x1FAFF)) return 0;
    return 1;
}

JNIEXPORT jbyteArray JNICALL JNI_FN(nativeSanitizeFilename)(JNIEnv *env, jclass cls, jbyteArray raw) {
    jsize n = raw ? (*env)->GetArrayLength(env, raw) : 0;
    unsigned char *s = malloc((size_t)n + 1);
    char *out = malloc((size_t)n + 1);
    size_t len = 0;
    if (s && out) {
        if (n > 0) (*env)->GetByteArrayRegion(env, raw, 0, n, (jbyte *)s);
        for (size_t i = 0; i < (size_t)n;) {
            uint32_t cp;
            int step = utf8_next(s + i, (size_t)n - i, &cp);
            if (is_letter_or_digit(cp) || cp == '.' || cp == '_' || cp == ' ' || cp == '-') {
                memcpy(out + len, s + i, (size_t)step); len += (size_t)step;
            } else {
                out[len++] = '_';
            }
            i += (size_t)step;
        }
    }
    size_t start = 0;
    while (start < len && out[start] == ' ') start++;
    while (len > start && out[len - 1] == ' ') len--;
    jbyteArray result = len > start ? cstr_to_jbytes(env, out + start, len - start) : cstr_to_jbytes(env, "PaperScan", 9);
    free(s); free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL JNI_FN(nativeFormatFileSize)(JNIEnv *env, jclass cls, jlong bytes) {
    char text[64];
    if (bytes >= 1048576) snprintf(text, sizeof(text), "%.1f MB", bytes / 1048576.0);
    else if (bytes >= 1024) snprintf(text, sizeof(text), "%.0f KB", bytes / 1024.0);
    else snprintf(text, sizeof(text), "%lld B", (long long)bytes);
    return cstr_to_jbytes(env, text, strlen(text));
}

/* Code points folded to lower case (ASCII, Latin-1, Greek and Cyrillic capitals). */
static size_t fold(JNIEnv *env, jbyteArray arr, uint32_t **out) {
    char *s = jbytes_to_cstr(env, arr);
    size_t n = s ? strlen(s) : 0, k = 0;
    *out = malloc(sizeof(uint32_t) * (n + 1));
    for (size_t i = 0; *out && i < n;) {
        uint32_t c;
        i += utf8_next((unsigned char *)s + i, n - i, &c);
        if ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7) || (c >= 0x391 && c <= 0x3AB) || (c >= 0x410 && c <= 0x42F)) c += 0x20;
        else if (c >= 0x400 && c <= 0x40F) c += 0x50;
        (*out)[k++] = c;
    }
    free(s);
    return k;
}

JNIEXPORT jint JNICALL JNI_FN(nativeFuzzySearchScore)(JNIEnv *env, jclass cls, jbyteArray query, jbyteArray candidate) {
    uint32_t *q, *c;
    size_t nq = fold(env, query, &q), nc = fold(env, candidate, &c);
    int score = 0;
    if (!q || !c) { free(q); free(c); return 0; }
    if (nq == 0) score = 1000;
    else if (nq <= nc) {
        long found = -1;
        for (size_t i = 0; found < 0 && i + nq <= nc; i++)
            if (memcmp(c + i, q, nq * sizeof(uint32_t)) == 0) found = (long)i;
        if (found == 0) score = nq == nc ? 1000 : 950;
        else if (found > 0) score = (c[found - 1] == ' ' || c[found - 1] == '_' || c[found - 1] == '-') ? 900 : 800;
        else {
            /* In order but apart: closer together scores higher, always below a substring. */
            size_t qi = 0, first = 0, last = 0;
            for (size_t i = 0; i < nc && qi < nq; i++)
                if (c[i] == q[qi]) { if (qi == 0) first = i; last = i; qi++; }
            if (qi == nq) score = 100 + (int)(500 * nq / (last - first + 1));
            if (score > 699) score = 699;
        }
    }
    free(q); free(c);
    return score;
}
