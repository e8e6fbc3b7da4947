/*
 * Stand-in for libhev-socks5-tunnel.so, the native tunnel library that cannot be had here.
 * It keeps the three JNI entry points of com.wellanex.vpn.android.TProxyService: start reads the
 * tunnel's config file (the SOCKS5 server it names must answer a TCP connect), then a thread reads
 * packets from the TUN descriptor and counts them; stop ends the thread; stats gives
 * {tx packets, tx bytes, rx packets, rx bytes}. It forwards no packet.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_t worker;
static volatile int running;
static int tun_fd = -1;
static volatile jlong stats[4];

static void *read_packets(void *arg) {
    char buf[65536];
    (void) arg;
    while (running) {
        struct pollfd p = { tun_fd, POLLIN, 0 };
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n <= 0) break;
        stats[0] += 1;
        stats[1] += n;
    }
    return NULL;
}

/* Finds "key: value" in the config text and copies the value, quotes removed. */
static int config_value(const char *text, const char *key, char *out, size_t size) {
    const char *at = strstr(text, key);
    if (!at) return 0;
    at += strlen(key);
    while (*at == ':' || *at == ' ' || *at == '\'' || *at == '"') at++;
    size_t n = strcspn(at, "'\"\r\n ");
    if (n == 0 || n >= size) return 0;
    memcpy(out, at, n);
    out[n] = 0;
    return 1;
}

static int socks_server_answers(const char *path) {
    char text[4096] = {0}, address[64], port[16];
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    fread(text, 1, sizeof text - 1, f);
    fclose(f);
    if (!config_value(text, "address", address, sizeof address) || !config_value(text, "port", port, sizeof port)) return 0;
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons((unsigned short) atoi(port)) };
    if (inet_pton(AF_INET, address, &addr.sin_addr) != 1) return 0;
    int s = socket(AF_INET, SOCK_STREAM, 0);
    int ok = s >= 0 && connect(s, (struct sockaddr *) &addr, sizeof addr) == 0;
    if (s >= 0) close(s);
    return ok;
}

JNIEXPORT void JNICALL
Java_com_wellanex_vpn_android_TProxyService_TProxyStartService(JNIEnv *env, jobject self, jstring config, jint fd) {
    (void) self;
    if (running) return;
    const char *path = (*env)->GetStringUTFChars(env, config, NULL);
    int ok = socks_server_answers(path);
    (*env)->ReleaseStringUTFChars(env, config, path);
    if (!ok) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "SOCKS5 server unreachable");
        return;
    }
    tun_fd = fd;
    memset((void *) stats, 0, sizeof stats);
    running = 1;
    pthread_create(&worker, NULL, read_packets, NULL);
}

JNIEXPORT void JNICALL
Java_com_wellanex_vpn_android_TProxyService_TProxyStopService(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    if (!running) return;
    running = 0;
    pthread_join(worker, NULL);
    tun_fd = -1;
}

JNIEXPORT jlongArray JNICALL
Java_com_wellanex_vpn_android_TProxyService_TProxyGetStats(JNIEnv *env, jobject self) {
    (void) self;
    jlong copy[4] = { stats[0], stats[1], stats[2], stats[3] };
    jlongArray result = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, result, 0, 4, copy);
    return result;
}
