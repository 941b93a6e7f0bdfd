/*
 * Stand-in for the app's native library libcfileapi, which can't be had here. Written from the
 * callers of com.qq.buy.jni.CFileApi (cache.LocalFileCache, shaketree.ShakeTreeActivity).
 *
 * long getLastAccessTime(String path)
 *   The file's last access time in seconds since the epoch (stat st_atime), or 0 when the file
 *   can't be read. LocalFileCache then counts the file as expired.
 *
 * String sign(String key, String text)
 *   HMAC-MD5 (RFC 2104, 64-byte block) with the key's bytes as key and the text's bytes as
 *   message, given as 32 lowercase hex digits. Both strings are taken as standard UTF-8 bytes,
 *   the same bytes as Java's String.getBytes("UTF-8") (an unpaired surrogate becomes '?').
 *   A null key or text gives null.
 *   The shop server replacement checks it the same way, e.g. in Java:
 *     Mac mac = Mac.getInstance("HmacMD5");
 *     mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
 *     hex(mac.doFinal(text.getBytes("UTF-8")))
 *   ShakeTreeActivity signs the whole request URL with the current time in seconds written in
 *   base 24 as the key, and posts the result as the form field q_g_t.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux cfileapi.c -o libcfileapi.so
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* ---------------------------------------------------------------- MD5 (RFC 1321) */

typedef struct {
	uint32_t state[4];
	uint64_t length;
	unsigned char buffer[64];
	size_t used;
} md5_ctx;

static const uint32_t md5_k[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};

static const unsigned char md5_r[64] = {
	7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
	5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
	4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
	6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void md5_block(md5_ctx *c, const unsigned char *p)
{
	uint32_t w[16], a = c->state[0], b = c->state[1], cc = c->state[2], d = c->state[3];
	int i;
	for (i = 0; i < 16; i++) {
		w[i] = (uint32_t) p[i * 4] | ((uint32_t) p[i * 4 + 1] << 8)
			| ((uint32_t) p[i * 4 + 2] << 16) | ((uint32_t) p[i * 4 + 3] << 24);
	}
	for (i = 0; i < 64; i++) {
		uint32_t f, t;
		int g;
		if (i < 16) {
			f = (b & cc) | (~b & d);
			g = i;
		} else if (i < 32) {
			f = (d & b) | (~d & cc);
			g = (5 * i + 1) % 16;
		} else if (i < 48) {
			f = b ^ cc ^ d;
			g = (3 * i + 5) % 16;
		} else {
			f = cc ^ (b | ~d);
			g = (7 * i) % 16;
		}
		t = d;
		d = cc;
		cc = b;
		f = a + f + md5_k[i] + w[g];
		b = b + ((f << md5_r[i]) | (f >> (32 - md5_r[i])));
		a = t;
	}
	c->state[0] += a;
	c->state[1] += b;
	c->state[2] += cc;
	c->state[3] += d;
}

static void md5_init(md5_ctx *c)
{
	c->state[0] = 0x67452301;
	c->state[1] = 0xefcdab89;
	c->state[2] = 0x98badcfe;
	c->state[3] = 0x10325476;
	c->length = 0;
	c->used = 0;
}

static void md5_update(md5_ctx *c, const unsigned char *p, size_t n)
{
	c->length += n;
	while (n > 0) {
		size_t take = 64 - c->used;
		if (take > n) {
			take = n;
		}
		memcpy(c->buffer + c->used, p, take);
		c->used += take;
		p += take;
		n -= take;
		if (c->used == 64) {
			md5_block(c, c->buffer);
			c->used = 0;
		}
	}
}

static void md5_final(md5_ctx *c, unsigned char out[16])
{
	uint64_t bits = c->length * 8;
	unsigned char pad = 0x80, zero = 0, len[8];
	int i;
	md5_update(c, &pad, 1);
	while (c->used != 56) {
		md5_update(c, &zero, 1);
	}
	for (i = 0; i < 8; i++) {
		len[i] = (unsigned char) (bits >> (8 * i));
	}
	md5_update(c, len, 8);
	for (i = 0; i < 16; i++) {
		out[i] = (unsigned char) (c->state[i / 4] >> (8 * (i % 4)));
	}
}

/* ---------------------------------------------------------------- HMAC-MD5 (RFC 2104) */

static void hmac_md5(const unsigned char *key, size_t keylen, const unsigned char *msg, size_t msglen,
		unsigned char out[16])
{
	unsigned char k[64], pad[64], inner[16];
	md5_ctx c;
	int i;
	memset(k, 0, sizeof(k));
	if (keylen > 64) {
		md5_init(&c);
		md5_update(&c, key, keylen);
		md5_final(&c, k);
	} else {
		memcpy(k, key, keylen);
	}
	for (i = 0; i < 64; i++) {
		pad[i] = k[i] ^ 0x36;
	}
	md5_init(&c);
	md5_update(&c, pad, 64);
	md5_update(&c, msg, msglen);
	md5_final(&c, inner);
	for (i = 0; i < 64; i++) {
		pad[i] = k[i] ^ 0x5c;
	}
	md5_init(&c);
	md5_update(&c, pad, 64);
	md5_update(&c, inner, 16);
	md5_final(&c, out);
}

/* ---------------------------------------------------------------- Java strings */

/* The string's standard UTF-8 bytes in a malloc'd buffer (caller frees), length in *len. */
static unsigned char *utf8_bytes(JNIEnv *env, jstring s, size_t *len)
{
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *chars = (*env)->GetStringChars(env, s, NULL);
	unsigned char *out = malloc((size_t) n * 3 + 1);
	size_t o = 0;
	jsize i;
	for (i = 0; i < n; i++) {
		uint32_t cp = chars[i];
		if (cp >= 0xd800 && cp <= 0xdbff && i + 1 < n && chars[i + 1] >= 0xdc00 && chars[i + 1] <= 0xdfff) {
			cp = 0x10000 + ((cp - 0xd800) << 10) + (chars[i + 1] - 0xdc00);
			i++;
		} else if (cp >= 0xd800 && cp <= 0xdfff) {
			cp = '?';
		}
		if (cp < 0x80) {
			out[o++] = (unsigned char) cp;
		} else if (cp < 0x800) {
			out[o++] = (unsigned char) (0xc0 | (cp >> 6));
			out[o++] = (unsigned char) (0x80 | (cp & 0x3f));
		} else if (cp < 0x10000) {
			out[o++] = (unsigned char) (0xe0 | (cp >> 12));
			out[o++] = (unsigned char) (0x80 | ((cp >> 6) & 0x3f));
			out[o++] = (unsigned char) (0x80 | (cp & 0x3f));
		} else {
			out[o++] = (unsigned char) (0xf0 | (cp >> 18));
			out[o++] = (unsigned char) (0x80 | ((cp >> 12) & 0x3f));
			out[o++] = (unsigned char) (0x80 | ((cp >> 6) & 0x3f));
			out[o++] = (unsigned char) (0x80 | (cp & 0x3f));
		}
	}
	(*env)->ReleaseStringChars(env, s, chars);
	*len = o;
	return out;
}

/* ---------------------------------------------------------------- JNI */

JNIEXPORT jlong JNICALL Java_com_qq_buy_jni_CFileApi_getLastAccessTime(JNIEnv *env, jclass cls, jstring path)
{
	struct stat st;
	const char *p;
	int rc;
	if (path == NULL) {
		return 0;
	}
	p = (*env)->GetStringUTFChars(env, path, NULL);
	rc = stat(p, &st);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return rc == 0 ? (jlong) st.st_atime : 0;
}

JNIEXPORT jstring JNICALL Java_com_qq_buy_jni_CFileApi_sign(JNIEnv *env, jclass cls, jstring key, jstring text)
{
	static const char digits[] = "0123456789abcdef";
	unsigned char *k, *m, mac[16];
	size_t klen, mlen;
	char hex[33];
	int i;
	if (key == NULL || text == NULL) {
		return NULL;
	}
	k = utf8_bytes(env, key, &klen);
	m = utf8_bytes(env, text, &mlen);
	hmac_md5(k, klen, m, mlen, mac);
	free(k);
	free(m);
	for (i = 0; i < 16; i++) {
		hex[i * 2] = digits[mac[i] >> 4];
		hex[i * 2 + 1] = digits[mac[i] & 0x0f];
	}
	hex[32] = '\0';
	return (*env)->NewStringUTF(env, hex);
}
