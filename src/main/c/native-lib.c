/*
 * native-lib: the native side of Ping, SimplePing and ANative.
 *
 * ICMP echo requests go out on an IPv4 raw socket (root or CAP_NET_RAW). Each ping has its own
 * ICMP id; the sequence number carries the TTL in its high byte, so a reply or a time-exceeded
 * message quoting the request tells which TTL it answers.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/ip.h>
#include <netinet/ip_icmp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define PAYLOAD_SIZE 56
#define PACKET_SIZE (sizeof(struct icmphdr) + PAYLOAD_SIZE)

/* Codes of traceroute.IcmpType */
#define TYPE_ECHO_REPLY 1
#define TYPE_TTL_EXPIRED 2
#define TYPE_UNKNOWN (-1)

static uint16_t next_id;

static uint16_t new_id(void) {
    return (uint16_t) (getpid() + __atomic_add_fetch(&next_id, 1, __ATOMIC_RELAXED));
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static uint16_t checksum(const void *data, size_t len) {
    const uint16_t *words = data;
    uint32_t sum = 0;
    for (; len > 1; len -= 2)
        sum += *words++;
    if (len)
        sum += *(const uint8_t *) words;
    sum = (sum >> 16) + (sum & 0xffff);
    sum += sum >> 16;
    return (uint16_t) ~sum;
}

static int send_echo(int fd, const struct sockaddr_in *target, uint16_t id, uint16_t seq) {
    uint8_t packet[PACKET_SIZE];
    struct icmphdr *icmp = (struct icmphdr *) packet;
    memset(packet, 0, sizeof(packet));
    icmp->type = ICMP_ECHO;
    icmp->un.echo.id = htons(id);
    icmp->un.echo.sequence = htons(seq);
    for (size_t i = sizeof(*icmp); i < sizeof(packet); i++)
        packet[i] = (uint8_t) i;
    icmp->checksum = checksum(packet, sizeof(packet));
    return (int) sendto(fd, packet, sizeof(packet), 0, (const struct sockaddr *) target, sizeof(*target));
}

/*
 * Reads one IP packet from a raw socket. Returns the ICMP type of an echo reply, time exceeded or
 * destination unreachable that belongs to id (with its sequence number), or -1 for anything else.
 */
static int read_reply(const uint8_t *buf, ssize_t len, uint16_t id, uint16_t *seq) {
    const struct iphdr *ip = (const struct iphdr *) buf;
    if (len < (ssize_t) sizeof(*ip) || len < ip->ihl * 4 + (ssize_t) sizeof(struct icmphdr))
        return -1;
    const struct icmphdr *icmp = (const struct icmphdr *) (buf + ip->ihl * 4);
    if (icmp->type == ICMP_TIME_EXCEEDED || icmp->type == ICMP_DEST_UNREACH) {
        const struct iphdr *sent = (const struct iphdr *) (icmp + 1);
        if ((const uint8_t *) (sent + 1) > buf + len
                || (const uint8_t *) sent + sent->ihl * 4 + sizeof(struct icmphdr) > buf + len)
            return -1;
        const struct icmphdr *request = (const struct icmphdr *) ((const uint8_t *) sent + sent->ihl * 4);
        if (request->type != ICMP_ECHO || ntohs(request->un.echo.id) != id)
            return -1;
        *seq = ntohs(request->un.echo.sequence);
        return icmp->type;
    }
    if (icmp->type != ICMP_ECHOREPLY || ntohs(icmp->un.echo.id) != id)
        return -1;
    *seq = ntohs(icmp->un.echo.sequence);
    return icmp->type;
}

static int open_socket(void) {
    return socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
}

static void throw(JNIEnv *env, const char *className, const char *message) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

/* ---- Ping: sends on the caller's thread, receives on its own thread ---- */

struct ping {
    JavaVM *vm;
    jweak owner;
    jmethodID onPingSend;
    jmethodID onPingResponse;
    int fd;
    struct sockaddr_in target;
    uint16_t id;
    uint8_t counter;
    int ttl;
    volatile int stopped;
    int refs; /* the Java handle and the receiver thread */
    pthread_mutex_t sendLock;
};

static void release_ping(JNIEnv *env, struct ping *p) {
    if (__atomic_sub_fetch(&p->refs, 1, __ATOMIC_ACQ_REL) != 0)
        return;
    close(p->fd);
    (*env)->DeleteWeakGlobalRef(env, p->owner);
    pthread_mutex_destroy(&p->sendLock);
    free(p);
}

static void *receive_replies(void *arg) {
    struct ping *p = arg;
    JavaVM *vm = p->vm;
    JNIEnv *env;
    uint8_t buf[1500];
    struct sockaddr_in from;
    char address[INET_ADDRSTRLEN];
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    while (!p->stopped) {
        struct pollfd pfd = {p->fd, POLLIN, 0};
        if (poll(&pfd, 1, 200) <= 0)
            continue;
        socklen_t fromLen = sizeof(from);
        ssize_t len = recvfrom(p->fd, buf, sizeof(buf), 0, (struct sockaddr *) &from, &fromLen);
        uint16_t seq;
        int icmpType = read_reply(buf, len, p->id, &seq);
        if (icmpType < 0 || p->stopped)
            continue;
        /* Waits for a send in progress to report itself first, so the reply finds its hop. */
        pthread_mutex_lock(&p->sendLock);
        pthread_mutex_unlock(&p->sendLock);
        jobject owner = (*env)->NewLocalRef(env, p->owner);
        if (owner == NULL)
            continue;
        inet_ntop(AF_INET, &from.sin_addr, address, sizeof(address));
        jstring host = (*env)->NewStringUTF(env, address);
        int type = icmpType == ICMP_ECHOREPLY ? TYPE_ECHO_REPLY
                : icmpType == ICMP_TIME_EXCEEDED ? TYPE_TTL_EXPIRED : TYPE_UNKNOWN;
        const struct iphdr *ip = (const struct iphdr *) buf;
        (*env)->CallVoidMethod(env, owner, p->onPingResponse, (jint) (len - ip->ihl * 4), type, host, seq >> 8);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, host);
        (*env)->DeleteLocalRef(env, owner);
    }
    release_ping(env, p);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* The network handle chooses an Android network; Linux has no such handle, so it is not used. */
JNIEXPORT jlong JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_Ping_createNativePing(JNIEnv *env, jobject thiz, jstring hostAddress,
                                                                  jlong networkHandle) {
    struct sockaddr_in target = {.sin_family = AF_INET};
    const char *host = (*env)->GetStringUTFChars(env, hostAddress, NULL);
    int parsed = inet_pton(AF_INET, host, &target.sin_addr);
    (*env)->ReleaseStringUTFChars(env, hostAddress, host);
    if (parsed != 1) {
        throw(env, "java/lang/IllegalArgumentException", "Not an IPv4 address");
        return 0;
    }
    int fd = open_socket();
    if (fd < 0) {
        throw(env, "java/io/IOException", strerror(errno));
        return 0;
    }
    struct ping *p = calloc(1, sizeof(*p));
    (*env)->GetJavaVM(env, &p->vm);
    p->owner = (*env)->NewWeakGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    p->onPingSend = (*env)->GetMethodID(env, cls, "onPingSend", "(IILjava/lang/String;)V");
    p->onPingResponse = (*env)->GetMethodID(env, cls, "onPingResponse", "(IILjava/lang/String;I)V");
    p->fd = fd;
    p->target = target;
    p->id = new_id();
    p->ttl = 64;
    p->refs = 2;
    pthread_mutex_init(&p->sendLock, NULL);
    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int started = pthread_create(&thread, &attr, receive_replies, p);
    pthread_attr_destroy(&attr);
    if (started != 0) {
        p->refs = 1;
        release_ping(env, p);
        throw(env, "java/io/IOException", strerror(started));
        return 0;
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_Ping_destroyNativePing(JNIEnv *env, jobject thiz, jlong nativeHandle) {
    struct ping *p = (struct ping *) (intptr_t) nativeHandle;
    p->stopped = 1;
    release_ping(env, p);
}

/* Sends count echo requests with the current TTL, then reports (ttl, bytes, error or ""). */
JNIEXPORT void JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_Ping_send(JNIEnv *env, jobject thiz, jlong nativeHandle, jint count) {
    struct ping *p = (struct ping *) (intptr_t) nativeHandle;
    int error = 0;
    pthread_mutex_lock(&p->sendLock);
    for (int i = 0; i < count && !error; i++) {
        if (send_echo(p->fd, &p->target, p->id, (uint16_t) (p->ttl << 8 | p->counter++)) < 0)
            error = errno;
    }
    jstring message = (*env)->NewStringUTF(env, error ? strerror(error) : "");
    (*env)->CallVoidMethod(env, thiz, p->onPingSend, p->ttl, (jint) PACKET_SIZE, message);
    pthread_mutex_unlock(&p->sendLock);
}

JNIEXPORT void JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_Ping_setTTL(JNIEnv *env, jobject thiz, jlong nativeHandle, jint ttl) {
    struct ping *p = (struct ping *) (intptr_t) nativeHandle;
    pthread_mutex_lock(&p->sendLock);
    if (setsockopt(p->fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl)) == 0)
        p->ttl = ttl;
    pthread_mutex_unlock(&p->sendLock);
}

JNIEXPORT void JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_Ping_stop(JNIEnv *env, jobject thiz, jlong nativeHandle) {
    ((struct ping *) (intptr_t) nativeHandle)->stopped = 1;
}

/* The host name of an address, or "" when it has none. */
JNIEXPORT jstring JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_Ping_resolveAddress(JNIEnv *env, jclass cls, jstring hostAddress) {
    struct addrinfo hints = {.ai_flags = AI_NUMERICHOST}, *info;
    char name[NI_MAXHOST] = "";
    const char *host = (*env)->GetStringUTFChars(env, hostAddress, NULL);
    if (getaddrinfo(host, NULL, &hints, &info) == 0) {
        if (getnameinfo(info->ai_addr, info->ai_addrlen, name, sizeof(name), NULL, 0, NI_NAMEREQD) != 0)
            name[0] = '\0';
        freeaddrinfo(info);
    }
    (*env)->ReleaseStringUTFChars(env, hostAddress, host);
    return (*env)->NewStringUTF(env, name);
}

/* ---- SimplePing: one blocking burst at a time ---- */

struct simple_ping {
    int fd;
    struct sockaddr_in target;
    uint16_t id;
    uint16_t seq;
};

JNIEXPORT jlong JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_SimplePing_createNativePing(JNIEnv *env, jobject thiz, jstring hostAddress) {
    struct simple_ping *p = calloc(1, sizeof(*p));
    const char *host = (*env)->GetStringUTFChars(env, hostAddress, NULL);
    if (inet_pton(AF_INET, host, &p->target.sin_addr) == 1)
        p->target.sin_family = AF_INET;
    (*env)->ReleaseStringUTFChars(env, hostAddress, host);
    p->fd = -1;
    p->id = new_id();
    return (jlong) (intptr_t) p;
}

JNIEXPORT jboolean JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_SimplePing_openPing(JNIEnv *env, jobject thiz, jlong nativeHandle) {
    struct simple_ping *p = (struct simple_ping *) (intptr_t) nativeHandle;
    if (p->target.sin_family != AF_INET)
        return JNI_FALSE;
    if (p->fd < 0)
        p->fd = open_socket();
    return p->fd >= 0;
}

/*
 * Sends count echo requests and waits up to timeoutMs for the first answer: the reply time in ms
 * (at least 1), -3 when the target is unreachable, 0 when nothing answers, -1 when not open and
 * -2 when sending fails.
 */
JNIEXPORT jint JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_SimplePing_sendPing(JNIEnv *env, jobject thiz, jlong nativeHandle,
                                                                jint count, jlong timeoutMs) {
    struct simple_ping *p = (struct simple_ping *) (intptr_t) nativeHandle;
    uint8_t buf[1500];
    struct sockaddr_in from;
    if (p->fd < 0)
        return -1;
    long start = now_ms();
    for (int i = 0; i < count; i++) {
        if (send_echo(p->fd, &p->target, p->id, p->seq++) < 0)
            return errno == EHOSTUNREACH || errno == ENETUNREACH ? -3 : -2;
    }
    long remaining;
    while ((remaining = start + timeoutMs - now_ms()) > 0) {
        struct pollfd pfd = {p->fd, POLLIN, 0};
        if (poll(&pfd, 1, (int) remaining) <= 0)
            continue;
        socklen_t fromLen = sizeof(from);
        ssize_t len = recvfrom(p->fd, buf, sizeof(buf), 0, (struct sockaddr *) &from, &fromLen);
        uint16_t seq;
        int icmpType = read_reply(buf, len, p->id, &seq);
        if (icmpType == ICMP_DEST_UNREACH)
            return -3;
        if (icmpType == ICMP_ECHOREPLY && from.sin_addr.s_addr == p->target.sin_addr.s_addr) {
            long elapsed = now_ms() - start;
            return elapsed > 0 ? (jint) elapsed : 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_SimplePing_closePing(JNIEnv *env, jobject thiz, jlong nativeHandle) {
    struct simple_ping *p = (struct simple_ping *) (intptr_t) nativeHandle;
    if (p->fd >= 0) {
        close(p->fd);
        p->fd = -1;
    }
}

JNIEXPORT void JNICALL
Java_com_obrinor_fixgenius_wifitests_ping_SimplePing_destroyNativePing(JNIEnv *env, jobject thiz,
                                                                         jlong nativeHandle) {
    Java_com_obrinor_fixgenius_wifitests_ping_SimplePing_closePing(env, thiz, nativeHandle);
    free((void *) (intptr_t) nativeHandle);
}

/* ---- ANative ---- */

/* The parameters are hidden: none is held here, so every index answers "". */
JNIEXPORT jstring JNICALL
Java_com_obrinor_fixgenius_anative_ANative_getParameter(JNIEnv *env, jobject thiz, jint index) {
    return (*env)->NewStringUTF(env, "");
}
