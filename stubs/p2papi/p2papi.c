/*
 * Stand-in for the maker's native P2P library (libp2papi.so) and for the purifier at the other
 * end, which can't be had here. One simulated purifier lives in this library:
 *  - its identity comes from the Java system properties purifier.mid (an empty value means no
 *    purifier on the LAN) and purifier.pass (default "admin");
 *  - its readings are read at each reply from purifier.pm, purifier.temp, purifier.humidity,
 *    purifier.tvoc (1..3) and purifier.filter (hours);
 *  - commands change its power, mode, speed, lock and timer; the Wi-Fi settings it was given
 *    are kept and shown in the system properties purifier.wifi.ssid and purifier.wifi.key (LAN
 *    set-up) and purifier.easylink.ssid and purifier.easylink.key (heard by EasyLink).
 * Frames are [0xAA, 0x55, LEN, CMD, (PARAM), XOR]; LEN counts the bytes after it and XOR is the
 * xor of all bytes before it. A bad frame or an unknown command gets no reply.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CONN_COUNT 8
#define QUEUE_SIZE 16
#define FRAME_MAX 32

#define DEFAULT_MID "PURIFIER0001"
#define DEFAULT_PASS "admin"

typedef struct {
	unsigned char data[FRAME_MAX];
	int len;
} frame_t;

typedef struct {
	int taken;
	int connected;
	frame_t queue[QUEUE_SIZE];
	int head, count;
} conn_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialised;
static conn_t conns[CONN_COUNT];

/* the purifier */
static int power, mode = 3, speed = 1, locked, timer_minutes;
static time_t timer_set_at;
static char new_pass[64]; /* set by P2PChangePassword, else purifier.pass */
static char wifi_ssid[128], wifi_key[128], servers[4][64];

static void property(JNIEnv *env, const char *key, const char *fallback, char *out, size_t size) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring name = (*env)->NewStringUTF(env, key);
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, name);
	if (value == NULL) {
		strncpy(out, fallback, size - 1);
	} else {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		strncpy(out, chars, size - 1);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	out[size - 1] = 0;
}

static void set_property(JNIEnv *env, const char *key, const char *value) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	(*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, key),
			(*env)->NewStringUTF(env, value));
}

static int int_property(JNIEnv *env, const char *key, int fallback) {
	char text[32], def[32];
	snprintf(def, sizeof def, "%d", fallback);
	property(env, key, def, text, sizeof text);
	return atoi(text);
}

static void purifier_mid(JNIEnv *env, char *out, size_t size) {
	property(env, "purifier.mid", DEFAULT_MID, out, size);
}

static void purifier_pass(JNIEnv *env, char *out, size_t size) {
	if (new_pass[0]) {
		strncpy(out, new_pass, size - 1);
		out[size - 1] = 0;
	} else {
		property(env, "purifier.pass", DEFAULT_PASS, out, size);
	}
}

static void copy_string(JNIEnv *env, jstring from, char *out, size_t size) {
	out[0] = 0;
	if (from != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
		strncpy(out, chars, size - 1);
		out[size - 1] = 0;
		(*env)->ReleaseStringUTFChars(env, from, chars);
	}
}

/* 1 when mid and pass are the purifier's */
static int is_purifier(JNIEnv *env, jstring mid, jstring pass) {
	char want_mid[64], want_pass[64], got_mid[64], got_pass[64];
	if (mid == NULL || pass == NULL) {
		return 0;
	}
	purifier_mid(env, want_mid, sizeof want_mid);
	purifier_pass(env, want_pass, sizeof want_pass);
	copy_string(env, mid, got_mid, sizeof got_mid);
	copy_string(env, pass, got_pass, sizeof got_pass);
	return want_mid[0] && strcmp(want_mid, got_mid) == 0 && strcmp(want_pass, got_pass) == 0;
}

static int valid_id(int id) {
	return id >= 0 && id < CONN_COUNT && conns[id].taken;
}

static void reset(void) {
	memset(conns, 0, sizeof conns);
	power = 0;
	mode = 3;
	speed = 1;
	locked = 0;
	timer_minutes = 0;
	timer_set_at = 0;
	new_pass[0] = wifi_ssid[0] = wifi_key[0] = 0;
	memset(servers, 0, sizeof servers);
}

static int minutes_left(void) {
	int left;
	if (timer_minutes == 0) {
		return 0;
	}
	left = timer_minutes - (int) ((time(NULL) - timer_set_at) / 60);
	return left > 0 ? left : 0;
}

/* queues the reply [0xAA, 0x55, LEN, values..., XOR] on the connection */
static void reply(conn_t *conn, const unsigned char *values, int n) {
	frame_t *frame;
	int i;
	unsigned char check = 0;
	if (conn->count == QUEUE_SIZE) {
		conn->head = (conn->head + 1) % QUEUE_SIZE;
		conn->count--;
	}
	frame = &conn->queue[(conn->head + conn->count) % QUEUE_SIZE];
	frame->data[0] = 0xAA;
	frame->data[1] = 0x55;
	frame->data[2] = (unsigned char) (n + 1);
	memcpy(frame->data + 3, values, n);
	for (i = 0; i < n + 3; i++) {
		check ^= frame->data[i];
	}
	frame->data[n + 3] = check;
	frame->len = n + 4;
	conn->count++;
}

/* a two-byte value, high byte first, after the reply's code */
static int word_reply(unsigned char *out, int value) {
	out[1] = (unsigned char) (value >> 8);
	out[2] = (unsigned char) value;
	return 3;
}

/* the purifier handles one frame; returns the number of reply values put in out, 0 for none */
static int handle(JNIEnv *env, const unsigned char *in, int len, unsigned char *out) {
	unsigned char check = 0;
	int i, cmd, has_param, value;
	if (len < 5 || in[0] != 0xAA || in[1] != 0x55 || in[2] != len - 3) {
		return 0;
	}
	for (i = 0; i < len - 1; i++) {
		check ^= in[i];
	}
	if (check != in[len - 1]) {
		return 0;
	}
	cmd = in[3];
	has_param = in[2] == 3;
	out[0] = (unsigned char) cmd;
	switch (cmd) {
	case 1: power = 1; return 1;
	case 2: power = 0; timer_minutes = 0; return 1;
	case 4: mode = 1; return 1;
	case 5: case 6: case 7: mode = 3; speed = cmd - 4; return 1;
	case 11: mode = 2; speed = 1; return 1;
	case 22: locked = 1; return 1;
	case 23: locked = 0; return 1;
	case 10:
		return word_reply(out, int_property(env, "purifier.pm", 35));
	case 12:
		if (has_param) {
			if (in[4] < 1 || in[4] > 18) {
				return 0;
			}
			timer_minutes = in[4] * 30;
			timer_set_at = time(NULL);
			return 1;
		}
		value = int_property(env, "purifier.temp", 22);
		out[1] = value < 0 ? 1 : 0;
		out[2] = (unsigned char) abs(value);
		return 3;
	case 14:
		out[1] = (unsigned char) int_property(env, "purifier.humidity", 45);
		return 2;
	case 17:
		out[1] = (unsigned char) int_property(env, "purifier.tvoc", 1);
		return 2;
	case 19:
		return word_reply(out, int_property(env, "purifier.filter", 1040));
	case 20:
		return word_reply(out, minutes_left());
	case 24:
		value = int_property(env, "purifier.temp", 22);
		out[1] = (unsigned char) power;
		out[2] = (unsigned char) mode;
		out[3] = (unsigned char) speed;
		out[4] = (unsigned char) int_property(env, "purifier.tvoc", 1);
		out[5] = value < 0 ? 1 : 0;
		out[6] = (unsigned char) abs(value);
		out[7] = (unsigned char) int_property(env, "purifier.humidity", 45);
		out[8] = (unsigned char) locked;
		return 9;
	default:
		return 0;
	}
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PInit(JNIEnv *env, jclass cls,
		jstring addr1, jstring addr2, jstring addr3, jstring addr4) {
	if (addr1 == NULL) return -1;
	if (addr2 == NULL) return -2;
	pthread_mutex_lock(&lock);
	reset();
	initialised = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PConnectServer(JNIEnv *env, jclass cls) {
	return initialised ? 0 : -4;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PGetConnID(JNIEnv *env, jclass cls) {
	int id, result = -18;
	pthread_mutex_lock(&lock);
	for (id = 0; id < CONN_COUNT; id++) {
		if (!conns[id].taken) {
			memset(&conns[id], 0, sizeof conns[id]);
			conns[id].taken = 1;
			result = id;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PFreeConnID(JNIEnv *env, jclass cls, jint id) {
	int result = -16;
	pthread_mutex_lock(&lock);
	if (valid_id(id)) {
		memset(&conns[id], 0, sizeof conns[id]);
		result = 0;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PDisconnectAllModules(JNIEnv *env, jclass cls) {
	int id;
	pthread_mutex_lock(&lock);
	for (id = 0; id < CONN_COUNT; id++) {
		conns[id].connected = 0;
		conns[id].count = 0;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PConnectModule(JNIEnv *env, jclass cls,
		jshort timeout, jstring mid, jstring pass, jint id) {
	int result;
	pthread_mutex_lock(&lock);
	if (!valid_id(id)) {
		result = -16;
	} else if (is_purifier(env, mid, pass)) {
		conns[id].connected = 1;
		result = 1; /* LAN direct */
	} else {
		result = -20;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PWrite(JNIEnv *env, jclass cls, jint id,
		jbyteArray data, jint len) {
	unsigned char in[FRAME_MAX], out[FRAME_MAX];
	int n;
	if (data == NULL || len < 0 || len > FRAME_MAX || len > (*env)->GetArrayLength(env, data)) {
		return -10;
	}
	pthread_mutex_lock(&lock);
	if (!valid_id(id) || !conns[id].connected) {
		pthread_mutex_unlock(&lock);
		return -16;
	}
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) in);
	n = handle(env, in, len, out);
	if (n > 0) {
		reply(&conns[id], out, n);
	}
	pthread_mutex_unlock(&lock);
	return len;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PRead(JNIEnv *env, jclass cls, jint id,
		jbyteArray data, jint size, jlong timeout) {
	frame_t *frame;
	int result;
	pthread_mutex_lock(&lock);
	if (!valid_id(id) || !conns[id].connected) {
		result = -16;
	} else if (conns[id].count == 0) {
		result = -17;
	} else {
		frame = &conns[id].queue[conns[id].head];
		conns[id].head = (conns[id].head + 1) % QUEUE_SIZE;
		conns[id].count--;
		result = frame->len < size ? frame->len : size;
		(*env)->SetByteArrayRegion(env, data, 0, result, (jbyte *) frame->data);
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PEasyLinkStart(JNIEnv *env, jclass cls,
		jstring ssid, jstring key) {
	char heard[128];
	copy_string(env, ssid, heard, sizeof heard);
	set_property(env, "purifier.easylink.ssid", heard);
	copy_string(env, key, heard, sizeof heard);
	set_property(env, "purifier.easylink.key", heard);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PEasyLinkStop(JNIEnv *env, jclass cls) {
	return 0;
}

static void set_string_field(JNIEnv *env, jobject obj, jclass cls, const char *name, const char *value) {
	jfieldID field = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	(*env)->SetObjectField(env, obj, field, (*env)->NewStringUTF(env, value));
}

JNIEXPORT jobject JNICALL Java_com_calvovik_p2papi_P2PSearchModulesFromLAN(JNIEnv *env, jclass cls) {
	char mid[64], pass[64];
	jclass result_class = (*env)->FindClass(env, "com/calvovik/p2papi$SearchResult");
	jobject result = (*env)->AllocObject(env, result_class);
	pthread_mutex_lock(&lock);
	purifier_mid(env, mid, sizeof mid);
	purifier_pass(env, pass, sizeof pass);
	pthread_mutex_unlock(&lock);
	if (mid[0]) {
		(*env)->SetIntField(env, result, (*env)->GetFieldID(env, result_class, "nCount", "I"), 1);
		set_string_field(env, result, result_class, "MID1", mid);
		set_string_field(env, result, result_class, "MPass1", pass);
	}
	return result;
}

static jstring string_field(JNIEnv *env, jobject obj, jclass cls, const char *name) {
	return (jstring) (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PConfigModuleFromLAN(JNIEnv *env, jclass cls, jobject cfg) {
	jclass cfg_class;
	int i, result = -20;
	char name[32];
	if (cfg == NULL) {
		return -1;
	}
	cfg_class = (*env)->GetObjectClass(env, cfg);
	pthread_mutex_lock(&lock);
	if (is_purifier(env, string_field(env, cfg, cfg_class, "strMID"), string_field(env, cfg, cfg_class, "strMPass"))) {
		copy_string(env, string_field(env, cfg, cfg_class, "strSSID"), wifi_ssid, sizeof wifi_ssid);
		copy_string(env, string_field(env, cfg, cfg_class, "strKey"), wifi_key, sizeof wifi_key);
		for (i = 0; i < 4; i++) {
			snprintf(name, sizeof name, "strP2PServerAddr%d", i + 1);
			copy_string(env, string_field(env, cfg, cfg_class, name), servers[i], sizeof servers[i]);
		}
		set_property(env, "purifier.wifi.ssid", wifi_ssid);
		set_property(env, "purifier.wifi.key", wifi_key);
		result = 0;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PValidateMID(JNIEnv *env, jclass cls, jstring mid) {
	char want[64], got[64];
	purifier_mid(env, want, sizeof want);
	copy_string(env, mid, got, sizeof got);
	return want[0] && strcmp(want, got) == 0 ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PChangePassword(JNIEnv *env, jclass cls, jint id, jstring pass) {
	int result = -16;
	pthread_mutex_lock(&lock);
	if (valid_id(id) && conns[id].connected && pass != NULL) {
		copy_string(env, pass, new_pass, sizeof new_pass);
		result = 0;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_calvovik_p2papi_P2PSyncParameter(JNIEnv *env, jclass cls, jint id) {
	return valid_id(id) && conns[id].connected ? 0 : -16;
}
