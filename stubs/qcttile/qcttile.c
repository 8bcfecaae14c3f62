/*
 * qcttile: a PLAIN STAND-IN for the chart maker's native QCT renderer (libqcttile / libqcttile64),
 * which cannot be had. It is NOT the real library.
 *
 * It implements the twelve native methods of com.norvatec.QuickChartFile from the header of a
 * .qct file, read as the published (unofficial) Quick Chart file format specification describes it:
 * the size in tiles, the map outline, the 40 georeferencing polynomial coefficients and the datum
 * shift. It decodes no image data: RenderTile fills the tile with one plain colour.
 *
 * Header layout used (all little-endian, pointers are file offsets):
 *   0x00 magic 0x1423D5FF, 0x04 version, 0x08 width in tiles, 0x0C height in tiles,
 *   0x10..0x53 string pointers and other metadata (not needed here),
 *   0x54 pointer to the extended data (its word at +4 points to the datum shift: north, east doubles),
 *   0x58 number of outline points, 0x5C pointer to the outline (lat, lon doubles per point),
 *   0x60 40 doubles: eas[10], nor[10] (x, y from lat/lon), lat[10], lon[10] (lat, lon from x/y).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define QCT_MAGIC 0x1423D5FFu
#define QCT_OPEN_OK 1
#define QCT_CANT_READ (-1)
#define QCT_NOT_QCT (-2)
#define TILE_PIXELS (64 * 64)
/* The plain tile colour, 0xAARRGGBB: an opaque pale green, told apart from the white view. Its red
 * and blue are equal, so it reads the same in either byte layout that RenderTile may meet. */
#define TILE_COLOUR 0xFFC8E6C8u

typedef struct {
    int width, height;      /* in 64-pixel tiles */
    int nOutline;
    double *outline;        /* lat, lon pairs */
    double eas[10], nor[10], lat[10], lon[10];
    double shiftNorth, shiftEast;
} Qct;

static Qct g_map;
static int g_open = 0;

static uint32_t le32(const unsigned char *p) {
    return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24);
}

static double leDouble(const unsigned char *p) {
    uint64_t v = (uint64_t) le32(p) | ((uint64_t) le32(p + 4) << 32);
    double d;
    memcpy(&d, &v, sizeof d);
    return d;
}

static int readAt(FILE *f, long offset, void *buf, size_t len) {
    return fseek(f, offset, SEEK_SET) == 0 && fread(buf, 1, len, f) == len;
}

static void freeQct(Qct *q) {
    free(q->outline);
    memset(q, 0, sizeof *q);
}

/* Reads the parts of the header named at the top of this file. Returns QCT_OPEN_OK or an error. */
static int readQct(const char *path, Qct *q) {
    unsigned char h[0x1A0], b[16];
    int i;
    memset(q, 0, sizeof *q);
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return QCT_CANT_READ;
    }
    if (!readAt(f, 0, h, sizeof h)) {
        fclose(f);
        return QCT_CANT_READ;
    }
    if (le32(h) != QCT_MAGIC) {
        fclose(f);
        return QCT_NOT_QCT;
    }
    q->width = (int) le32(h + 0x08);
    q->height = (int) le32(h + 0x0C);
    for (i = 0; i < 10; i++) {
        q->eas[i] = leDouble(h + 0x60 + 8 * i);
        q->nor[i] = leDouble(h + 0xB0 + 8 * i);
        q->lat[i] = leDouble(h + 0x100 + 8 * i);
        q->lon[i] = leDouble(h + 0x150 + 8 * i);
    }
    uint32_t ext = le32(h + 0x54);
    if (ext != 0 && readAt(f, (long) ext, b, 8) && le32(b + 4) != 0 && readAt(f, (long) le32(b + 4), b, 16)) {
        q->shiftNorth = leDouble(b);
        q->shiftEast = leDouble(b + 8);
    }
    q->nOutline = (int) le32(h + 0x58);
    if (q->nOutline > 0) {
        size_t len = (size_t) q->nOutline * 16;
        unsigned char *raw = malloc(len);
        q->outline = malloc((size_t) q->nOutline * 2 * sizeof(double));
        if (raw == NULL || q->outline == NULL || !readAt(f, (long) le32(h + 0x5C), raw, len)) {
            free(raw);
            fclose(f);
            freeQct(q);
            return QCT_CANT_READ;
        }
        for (i = 0; i < q->nOutline * 2; i++) {
            q->outline[i] = leDouble(raw + 8 * i);
        }
        free(raw);
    }
    fclose(f);
    return QCT_OPEN_OK;
}

/* c0 + c1*a + c2*b + c3*a^2 + c4*a*b + c5*b^2 + c6*a^3 + c7*a^2*b + c8*a*b^2 + c9*b^3 */
static double poly(const double *c, double a, double b) {
    return c[0] + c[1] * a + c[2] * b + c[3] * a * a + c[4] * a * b + c[5] * b * b
            + c[6] * a * a * a + c[7] * a * a * b + c[8] * a * b * b + c[9] * b * b * b;
}

/* Even-odd ray test of (lon, lat) against the outline polygon. */
static int insideOutline(const Qct *q, double lon, double lat) {
    int i, j, inside = 0;
    for (i = 0, j = q->nOutline - 1; i < q->nOutline; j = i++) {
        double yi = q->outline[2 * i], xi = q->outline[2 * i + 1];
        double yj = q->outline[2 * j], xj = q->outline[2 * j + 1];
        if (((yi > lat) != (yj > lat)) && (lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)) {
            inside = !inside;
        }
    }
    return inside;
}

static int readQctJ(JNIEnv *env, jstring jPath, Qct *q) {
    memset(q, 0, sizeof *q);
    if (jPath == NULL) {
        return QCT_CANT_READ;
    }
    const char *path = (*env)->GetStringUTFChars(env, jPath, NULL);
    int r = readQct(path, q);
    (*env)->ReleaseStringUTFChars(env, jPath, path);
    return r;
}

JNIEXPORT jint JNICALL Java_com_norvatec_QuickChartFile_OpenQct(JNIEnv *env, jclass cls, jstring jPath) {
    Qct q;
    int r = readQctJ(env, jPath, &q);
    if (r == QCT_OPEN_OK) {
        if (g_open) {
            freeQct(&g_map);
        }
        g_map = q;
        g_open = 1;
    }
    return r;
}

JNIEXPORT void JNICALL Java_com_norvatec_QuickChartFile_CloseQct(JNIEnv *env, jclass cls) {
    if (g_open) {
        freeQct(&g_map);
        g_open = 0;
    }
}

/* {max latitude, max longitude, min latitude, min longitude} of the outline, or null. */
JNIEXPORT jdoubleArray JNICALL Java_com_norvatec_QuickChartFile_GetBoundingBoxFromMapFile(JNIEnv *env,
        jclass cls, jstring jPath) {
    Qct q;
    int i;
    if (readQctJ(env, jPath, &q) != QCT_OPEN_OK || q.nOutline == 0) {
        freeQct(&q);
        return NULL;
    }
    double box[4] = {q.outline[0], q.outline[1], q.outline[0], q.outline[1]};
    for (i = 1; i < q.nOutline; i++) {
        double la = q.outline[2 * i], lo = q.outline[2 * i + 1];
        if (la > box[0]) box[0] = la;
        if (lo > box[1]) box[1] = lo;
        if (la < box[2]) box[2] = la;
        if (lo < box[3]) box[3] = lo;
    }
    freeQct(&q);
    jdoubleArray result = (*env)->NewDoubleArray(env, 4);
    if (result != NULL) {
        (*env)->SetDoubleArrayRegion(env, result, 0, 4, box);
    }
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_norvatec_QuickChartFile_CheckPointInsideMap(JNIEnv *env, jclass cls,
        jdouble lng, jdouble lat) {
    return g_open && insideOutline(&g_map, lng, lat) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norvatec_QuickChartFile_CheckPointInsideMapFile(JNIEnv *env, jclass cls,
        jstring jPath, jdouble lon, jdouble lat, jint minMag) {
    Qct q;
    int inside = readQctJ(env, jPath, &q) == QCT_OPEN_OK && insideOutline(&q, lon, lat);
    freeQct(&q);
    return inside ? JNI_TRUE : JNI_FALSE;
}

/* Lat/lon to pixel x, y: the datum shift is taken off first, then the eas / nor polynomials
 * (a = latitude, b = longitude). */
JNIEXPORT jdouble JNICALL Java_com_norvatec_QuickChartFile_ConvertLongLatToX(JNIEnv *env, jclass cls,
        jdouble lng, jdouble lat) {
    return g_open ? poly(g_map.eas, lat - g_map.shiftNorth, lng - g_map.shiftEast) : 0.0;
}

JNIEXPORT jdouble JNICALL Java_com_norvatec_QuickChartFile_ConvertLongLatToY(JNIEnv *env, jclass cls,
        jdouble lng, jdouble lat) {
    return g_open ? poly(g_map.nor, lat - g_map.shiftNorth, lng - g_map.shiftEast) : 0.0;
}

/* Pixel x, y to lat/lon: the lat / lon polynomials (a = x, b = y), then the datum shift is added. */
JNIEXPORT jdouble JNICALL Java_com_norvatec_QuickChartFile_ConvertXYtoLatitude(JNIEnv *env, jclass cls,
        jint x, jint y) {
    return g_open ? poly(g_map.lat, x, y) + g_map.shiftNorth : 0.0;
}

JNIEXPORT jdouble JNICALL Java_com_norvatec_QuickChartFile_ConvertXYtoLongitude(JNIEnv *env, jclass cls,
        jint x, jint y) {
    return g_open ? poly(g_map.lon, x, y) + g_map.shiftEast : 0.0;
}

JNIEXPORT jint JNICALL Java_com_norvatec_QuickChartFile_GetWidthTiles(JNIEnv *env, jclass cls) {
    return g_open ? g_map.width : 0;
}

/* Fills the direct buffer with TILE_COLOUR. The Java side hands the buffer's bytes unchanged to
 * Bitmap.copyPixelsFromBuffer, so each pixel is written in an ARGB_8888 bitmap's own byte order:
 * R, G, B, A on a device (Robolectric's native graphics keep B, G, R, A; with red equal to blue
 * the bytes are the same). */
JNIEXPORT void JNICALL Java_com_norvatec_QuickChartFile_RenderTile(JNIEnv *env, jclass cls, jobject buffer,
        jint tileX, jint tileY, jint zoom) {
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    jlong n = (*env)->GetDirectBufferCapacity(env, buffer);
    jlong i;
    if (p == NULL) {
        return;
    }
    if (n > TILE_PIXELS) {
        n = TILE_PIXELS;
    }
    for (i = 0; i < n; i++, p += 4) {
        p[0] = (unsigned char) (TILE_COLOUR >> 16);
        p[1] = (unsigned char) (TILE_COLOUR >> 8);
        p[2] = (unsigned char) TILE_COLOUR;
        p[3] = (unsigned char) (TILE_COLOUR >> 24);
    }
}

JNIEXPORT jboolean JNICALL Java_com_norvatec_QuickChartFile_Is64Bit(JNIEnv *env, jclass cls) {
    return sizeof(void *) == 8 ? JNI_TRUE : JNI_FALSE;
}
