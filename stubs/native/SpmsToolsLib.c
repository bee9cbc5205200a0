/*
 * Replacement for libSpmsToolsLib, the native speed-measurement engine, which is not available
 * here: a small engine of its own over TCP, measuring against the local server's data port
 * (stubs/server/localserver/LorraraEndpoints.java). It connects to the host and port the speed
 * API gave, sends the line "type key" (type 1 download, 2 upload) and waits for "OK". A download
 * is timed from then until the server closes; an upload sends UPLOAD_BYTES and is timed until the
 * server answers how many bytes it got. Speeds are in Mbit/s; a read or write waits at most the
 * time-out parameter (download dn_time_out, upload up_time_out, in seconds). A failure returns the
 * negated code of SpmsTools' ErrorCode.
 */
#include <errno.h>
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define UPLOAD_BYTES (4 * 1024 * 1024)
#define HOST_OR_PORT 103
#define COULD_NOT_OPEN 105
#define COULD_NOT_SEND_KEY 107
#define NO_RESULT_DATA 109
#define INVALID_CONNECT_KEY 112
#define TIMED_OUT 501

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static int failure(void) {
    return errno == EAGAIN || errno == EWOULDBLOCK ? -TIMED_OUT : -NO_RESULT_DATA;
}

/* Reads one line without its '\n'; its length, or a negated error code. */
static int read_line(int fd, char *line, int size) {
    int n = 0;
    for (char c; n < size - 1; line[n++] = c) {
        ssize_t r = recv(fd, &c, 1, 0);
        if (r < 0) {
            return failure();
        }
        if (r == 0 || c == '\n') {
            break;
        }
    }
    line[n] = 0;
    return n;
}

/* A key/value pair into slot i of the value array, as SpmsTools reads it. */
static void put(JNIEnv *env, jobjectArray values, int i, const char *key, double value) {
    char text[32];
    snprintf(text, sizeof text, "%f", value);
    (*env)->SetObjectArrayElement(env, values, 2 * i, (*env)->NewStringUTF(env, key));
    (*env)->SetObjectArrayElement(env, values, 2 * i + 1, (*env)->NewStringUTF(env, text));
}

static int measure(JNIEnv *env, int fd, int type, const char *key, jobjectArray values) {
    char line[256];
    snprintf(line, sizeof line, "%d %s\n", type, key);
    if (send(fd, line, strlen(line), MSG_NOSIGNAL) != (ssize_t) strlen(line)) {
        return -COULD_NOT_SEND_KEY;
    }
    int n = read_line(fd, line, sizeof line);
    if (n < 0) {
        return n;
    }
    if (strcmp(line, "OK") != 0) {
        return -INVALID_CONNECT_KEY;
    }
    static char buffer[64 * 1024];
    double start = now();
    long long bytes = 0;
    if (type == 1) {
        for (ssize_t r; (r = recv(fd, buffer, sizeof buffer, 0)) != 0; bytes += r) {
            if (r < 0) {
                return failure();
            }
        }
    } else {
        for (ssize_t r; bytes < UPLOAD_BYTES; bytes += r) {
            r = send(fd, buffer, sizeof buffer, MSG_NOSIGNAL);
            if (r < 0) {
                return failure();
            }
        }
        shutdown(fd, SHUT_WR);
        n = read_line(fd, line, sizeof line);
        if (n < 0) {
            return n;
        }
        if (atoll(line) != bytes) {
            return -NO_RESULT_DATA;
        }
    }
    double seconds = now() - start;
    if (bytes == 0 || seconds <= 0) {
        return -NO_RESULT_DATA;
    }
    if (type == 1) {
        put(env, values, 0, "actual", bytes * 8 / seconds / 1e6);
        put(env, values, 1, "proc_time", seconds);
    } else {
        put(env, values, 0, "upload", bytes * 8 / seconds / 1e6);
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_jp_co_lorrara_networkconnectivity_lib_alphsspeed_SpmsTools_jniGetApiVer(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT jint JNICALL Java_jp_co_lorrara_networkconnectivity_lib_alphsspeed_SpmsTools_jniStartMeasure(JNIEnv *env,
        jobject self, jint type, jstring conkey, jstring conhost, jint conport, jint device_type,
        jfloatArray measure_param, jobjectArray value_array) {
    float params[8];
    (*env)->GetFloatArrayRegion(env, measure_param, 0, 8, params);
    float time_out = type == 1 ? params[7] : params[2];
    struct timeval wait = { (time_t) time_out, (suseconds_t) ((time_out - (time_t) time_out) * 1e6) };

    char port[16];
    snprintf(port, sizeof port, "%d", conport);
    struct addrinfo hints, *address;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    const char *host = (*env)->GetStringUTFChars(env, conhost, NULL);
    int found = getaddrinfo(host, port, &hints, &address);
    (*env)->ReleaseStringUTFChars(env, conhost, host);
    if (found != 0) {
        return -HOST_OR_PORT;
    }
    int fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
    int ret = -COULD_NOT_OPEN;
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &wait, sizeof wait);
        if (connect(fd, address->ai_addr, address->ai_addrlen) != 0) {
            ret = -COULD_NOT_SEND_KEY;
        } else {
            const char *key = (*env)->GetStringUTFChars(env, conkey, NULL);
            ret = measure(env, fd, type, key, value_array);
            (*env)->ReleaseStringUTFChars(env, conkey, key);
        }
        close(fd);
    }
    freeaddrinfo(address);
    return ret;
}
