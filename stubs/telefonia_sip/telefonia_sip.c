/* Stand-in for the native baresip-based SIP engine libtelefonia_sip, which can't be had here.
 * It plays registrar and remote party for BaresipSipEngine: events go to onNativeEvent(int, String)
 * from its own runloop thread; the remote party's acts come as text datagrams on a localhost UDP
 * port (env TELEFONIA_SIP_CONTROL_PORT or system property telefonia.sip.controlPort; 0 = off):
 * "incoming <number>", "answer", "hangup [reason]", "refuse-register [reason]", "status". */
#include <jni.h>
#include <pthread.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define EVT_REGISTERING 0
#define EVT_REGISTER_OK 1
#define EVT_REGISTER_FAIL 2
#define EVT_UNREGISTERING 3
#define EVT_CALL_INCOMING 10
#define EVT_CALL_OUTGOING 11
#define EVT_CALL_RINGING 12
#define EVT_CALL_ANSWERED 14
#define EVT_CALL_ESTABLISHED 15
#define EVT_CALL_CLOSED 16
#define QMAX 64
#define LOG(...) (fprintf(stderr, "[telefonia_sip] " __VA_ARGS__), fputc('\n', stderr), fflush(stderr))

enum { IDLE, OUTGOING, INCOMING, ESTABLISHED };
static const char *state_names[] = { "idle", "outgoing", "incoming", "established" };

static JavaVM *vm;
static jobject cb;
static jmethodID on_event;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thr;
static int running, wake[2] = { -1, -1 }, sock = -1;
static struct { int ev; char text[256]; } q[QMAX];
static int qhead, qlen;
static int call_state = IDLE, registered, muted, device = -1, refuse_next;
static char aor[256], transport[16], peer[256], dialed[256], digits[64], refuse_reason[128], files_dir[512];

/* Ставит событие в очередь runloop-потока; вызывается под mu. */
static void post(int ev, const char *text)
{
    if (!running || qlen == QMAX) return;
    int i = (qhead + qlen++) % QMAX;
    q[i].ev = ev;
    snprintf(q[i].text, sizeof q[i].text, "%s", text ? text : "");
    if (write(wake[1], "x", 1) < 0) { /* канал полон: поток и так проснётся */ }
}

static void copy(char *dst, size_t n, const char *src) { snprintf(dst, n, "%s", src ? src : ""); }

/* Действия удалённой стороны; ответ пишется в reply. Вызывается под mu. */
static void control(char *cmd, char *reply, size_t n)
{
    cmd[strcspn(cmd, "\r\n")] = 0;
    char *arg = strchr(cmd, ' ');
    if (arg) { *arg++ = 0; while (*arg == ' ') arg++; }
    if (arg && !*arg) arg = NULL;
    LOG("remote: %s %s", cmd, arg ? arg : "");
    if (!strcmp(cmd, "status")) {
        snprintf(reply, n, "state=%s registered=%d aor=%s transport=%s peer=%s dialed=%s digits=%s muted=%d device=%d",
                 state_names[call_state], registered, aor, transport, peer, dialed, digits, muted, device);
    } else if (!strcmp(cmd, "incoming")) {
        if (!arg) copy(reply, n, "error: number missing");
        else if (!registered) copy(reply, n, "error: not registered");
        else if (call_state != IDLE) copy(reply, n, "error: busy");
        else {
            call_state = INCOMING;
            copy(peer, sizeof peer, arg);
            digits[0] = 0;
            post(EVT_CALL_INCOMING, arg);
            copy(reply, n, "ok");
        }
    } else if (!strcmp(cmd, "answer")) {
        if (call_state != OUTGOING) copy(reply, n, "error: no outgoing call");
        else {
            call_state = ESTABLISHED;
            post(EVT_CALL_ESTABLISHED, peer);
            copy(reply, n, "ok");
        }
    } else if (!strcmp(cmd, "hangup")) {
        if (call_state == IDLE) copy(reply, n, "error: no call");
        else {
            call_state = IDLE;
            post(EVT_CALL_CLOSED, arg ? arg : "remote hangup");
            copy(reply, n, "ok");
        }
    } else if (!strcmp(cmd, "refuse-register")) {
        refuse_next = 1;
        copy(refuse_reason, sizeof refuse_reason, arg ? arg : "connection refused");
        copy(reply, n, "ok");
    } else {
        snprintf(reply, n, "error: unknown command %s", cmd);
    }
}

static void *runloop(void *unused)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    for (;;) {
        struct pollfd p[2] = { { wake[0], POLLIN, 0 }, { sock, POLLIN, 0 } };
        poll(p, sock >= 0 ? 2 : 1, -1);
        char buf[512], reply[1024];
        if (p[0].revents && read(wake[0], buf, sizeof buf) < 0) { /* пусто */ }
        if (sock >= 0 && p[1].revents) {
            struct sockaddr_in from;
            socklen_t len = sizeof from;
            ssize_t r = recvfrom(sock, buf, sizeof buf - 1, 0, (struct sockaddr *)&from, &len);
            if (r >= 0) {
                buf[r] = 0;
                pthread_mutex_lock(&mu);
                control(buf, reply, sizeof reply);
                pthread_mutex_unlock(&mu);
                sendto(sock, reply, strlen(reply), 0, (struct sockaddr *)&from, len);
            }
        }
        for (;;) {
            pthread_mutex_lock(&mu);
            if (!running) { pthread_mutex_unlock(&mu); goto out; }
            if (!qlen) { pthread_mutex_unlock(&mu); break; }
            int ev = q[qhead].ev;
            char text[256];
            memcpy(text, q[qhead].text, sizeof text);
            qhead = (qhead + 1) % QMAX;
            qlen--;
            jobject target = cb ? (*env)->NewLocalRef(env, cb) : NULL;
            jmethodID m = on_event;
            pthread_mutex_unlock(&mu);
            if (!target) continue;
            LOG("event %d %s", ev, text);
            jstring s = (*env)->NewStringUTF(env, text);
            (*env)->CallVoidMethod(env, target, m, (jint)ev, s);
            if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
            (*env)->DeleteLocalRef(env, s);
            (*env)->DeleteLocalRef(env, target);
        }
    }
out:
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Порт управления: переменная окружения, иначе System.getProperty("telefonia.sip.controlPort"). */
static int control_port(JNIEnv *env)
{
    const char *e = getenv("TELEFONIA_SIP_CONTROL_PORT");
    if (e && *e) return atoi(e);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "telefonia.sip.controlPort"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    if (!v) return 0;
    const char *c = (*env)->GetStringUTFChars(env, v, NULL);
    int port = atoi(c);
    (*env)->ReleaseStringUTFChars(env, v, c);
    return port;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_ru_ixdario_android_sip_BaresipSipEngine_##name

JNI(jint, nativeInit)(JNIEnv *env, jobject self)
{
    LOG("init");
    return 0;
}

JNI(void, nativeSetFilesDir)(JNIEnv *env, jobject self, jstring dir)
{
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    copy(files_dir, sizeof files_dir, d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    LOG("files dir %s", files_dir);
}

JNI(jint, nativeSetCallback)(JNIEnv *env, jobject self, jobject callback)
{
    (*env)->GetJavaVM(env, &vm);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onNativeEvent", "(ILjava/lang/String;)V");
    if (!m) return -1;
    pthread_mutex_lock(&mu);
    if (cb) (*env)->DeleteGlobalRef(env, cb);
    cb = (*env)->NewGlobalRef(env, callback);
    on_event = m;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNI(jint, nativeStartRunloop)(JNIEnv *env, jobject self)
{
    if (running) return 0;
    if (!vm) (*env)->GetJavaVM(env, &vm);
    if (pipe(wake) < 0) return -1;
    fcntl(wake[0], F_SETFL, O_NONBLOCK);
    fcntl(wake[1], F_SETFL, O_NONBLOCK);
    int port = control_port(env);
    if (port > 0) {
        struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
        a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        sock = socket(AF_INET, SOCK_DGRAM, 0);
        int one = 1;
        setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (bind(sock, (struct sockaddr *)&a, sizeof a) < 0) {
            LOG("control port %d: bind failed", port);
            close(sock);
            sock = -1;
        } else {
            LOG("control port %d", port);
        }
    }
    running = 1;
    if (pthread_create(&thr, NULL, runloop, NULL)) { running = 0; return -1; }
    return 0;
}

static jint jstr(JNIEnv *env, jstring s, char *dst, size_t n)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    copy(dst, n, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return 0;
}

JNI(jint, nativeRegister)(JNIEnv *env, jobject self, jstring jaor, jstring user, jstring pass, jstring jtransport)
{
    char p[128];
    pthread_mutex_lock(&mu);
    jstr(env, jaor, aor, sizeof aor);
    jstr(env, jtransport, transport, sizeof transport);
    jstr(env, pass, p, sizeof p);
    LOG("register %s transport=%s", aor, transport);
    post(EVT_REGISTERING, aor);
    registered = 0;
    if (!*p) {
        post(EVT_REGISTER_FAIL, "401 Unauthorized (no password)");
    } else if (refuse_next) {
        refuse_next = 0;
        post(EVT_REGISTER_FAIL, refuse_reason);
    } else {
        registered = 1;
        post(EVT_REGISTER_OK, aor);
    }
    memset(p, 0, sizeof p);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNI(jint, nativeUnregister)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    LOG("unregister %s", aor);
    registered = 0;
    post(EVT_UNREGISTERING, aor);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNI(jint, nativeDial)(JNIEnv *env, jobject self, jstring target)
{
    char t[256];
    jstr(env, target, t, sizeof t);
    pthread_mutex_lock(&mu);
    int rc = !registered ? 1 : call_state != IDLE ? 2 : !*t ? 3 : 0;
    LOG("dial %s -> %s", t, rc == 1 ? "not registered" : rc == 2 ? "busy" : rc == 3 ? "empty target" : "ok");
    if (!rc) {
        call_state = OUTGOING;
        copy(dialed, sizeof dialed, t);
        copy(peer, sizeof peer, t);
        digits[0] = 0;
        post(EVT_CALL_OUTGOING, t);
        post(EVT_CALL_RINGING, t);
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

/* answer/hangup/reject: 0 при успехе, 1 если нет звонка в нужном состоянии. */
JNI(jint, nativeAnswer)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    int rc = call_state != INCOMING;
    LOG("answer -> %s", rc ? "no incoming call" : "ok");
    if (!rc) {
        call_state = ESTABLISHED;
        post(EVT_CALL_ANSWERED, peer);
        post(EVT_CALL_ESTABLISHED, peer);
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

static jint close_call(int need_incoming, const char *reason)
{
    pthread_mutex_lock(&mu);
    int rc = need_incoming ? call_state != INCOMING : call_state == IDLE;
    LOG("%s -> %s", reason, rc ? "no call" : "ok");
    if (!rc) {
        call_state = IDLE;
        post(EVT_CALL_CLOSED, reason);
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

JNI(jint, nativeHangup)(JNIEnv *env, jobject self) { return close_call(0, "local hangup"); }
JNI(jint, nativeReject)(JNIEnv *env, jobject self) { return close_call(1, "486 Busy Here"); }

JNI(jint, nativeSendDigit)(JNIEnv *env, jobject self, jstring digit)
{
    char d[8];
    jstr(env, digit, d, sizeof d);
    pthread_mutex_lock(&mu);
    size_t n = strlen(digits);
    if (n + strlen(d) < sizeof digits) strcat(digits, d);
    pthread_mutex_unlock(&mu);
    LOG("dtmf %s", d);
    return 0;
}

JNI(jint, nativeSetMuted)(JNIEnv *env, jobject self, jboolean m)
{
    muted = m ? 1 : 0;
    LOG("mute %d", muted);
    return 0;
}

JNI(jint, nativeSetAudioDevice)(JNIEnv *env, jobject self, jint id)
{
    device = id;
    LOG("audio device %d", (int)id);
    return 0;
}

JNI(void, nativeShutdown)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    int was = running;
    running = 0;
    qlen = 0;
    registered = 0;
    call_state = IDLE;
    if (was && write(wake[1], "x", 1) < 0) { /* поток всё равно проверит running */ }
    pthread_mutex_unlock(&mu);
    LOG("shutdown");
    if (!was) return;
    if (!pthread_equal(thr, pthread_self())) pthread_join(thr, NULL);
    if (sock >= 0) close(sock);
    close(wake[0]);
    close(wake[1]);
    sock = wake[0] = wake[1] = -1;
    pthread_mutex_lock(&mu);
    if (cb) (*env)->DeleteGlobalRef(env, cb);
    cb = NULL;
    pthread_mutex_unlock(&mu);
}
