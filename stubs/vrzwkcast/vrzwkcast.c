/*
 * Stand-in for the native cast library vrzwkcast, which can't be had: the JNI side of
 * ZendanexCastFlutterPlugin, doing the work on loopback. start and startRemoteCast listen on
 * 127.0.0.1 at the port (the server that the headset's casting service is given as
 * "localhost:PORT") and read what connections send until stop(). Listeners are called on the
 * thread that made the call.
 */
#include <jni.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/socket.h>
#include <unistd.h>

#define FN(name) Java_com_zendanex_questcast_zendanex_1cast_1flutter_1plugin_ZendanexCastFlutterPlugin_##name
#define MAX_CONNECTIONS 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int running;
static volatile int stopping;
static int handles;
static struct { jint width, height, eye, fps, bitrate; jfloat fov; } config;

static void report(JNIEnv *env, jobject listener, jint status) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onStatusUpdate", "(I)V");
    (*env)->CallVoidMethod(env, listener, method, status);
}

/* Serves the port until stop(); each chunk read goes to dataListener when there is one. */
static jint serve(JNIEnv *env, jint port, jobject statusListener, jobject dataListener) {
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    int one = 1;
    int server = socket(AF_INET, SOCK_STREAM, 0);
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(server, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(server, MAX_CONNECTIONS) < 0) {
        close(server);
        if (statusListener) report(env, statusListener, -1);
        return -1;
    }
    pthread_mutex_lock(&lock);
    running = 1;
    stopping = 0;
    pthread_mutex_unlock(&lock);
    if (statusListener) report(env, statusListener, 1);

    struct pollfd fds[MAX_CONNECTIONS + 1] = {{.fd = server, .events = POLLIN}};
    int count = 1;
    char buffer[4096];
    jmethodID onData = dataListener ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dataListener), "onData", "([B)V") : NULL;
    while (!stopping) {
        if (poll(fds, count, 100) <= 0) continue;
        for (int i = 1; i < count; i++) {
            if (!fds[i].revents) continue;
            ssize_t length = read(fds[i].fd, buffer, sizeof buffer);
            if (length <= 0) {
                close(fds[i].fd);
                fds[i--] = fds[--count];
            } else if (dataListener) {
                jbyteArray data = (*env)->NewByteArray(env, (jsize) length);
                (*env)->SetByteArrayRegion(env, data, 0, (jsize) length, (jbyte *) buffer);
                (*env)->CallVoidMethod(env, dataListener, onData, data);
                (*env)->DeleteLocalRef(env, data);
            }
        }
        if (fds[0].revents & POLLIN) {
            int connection = accept(server, NULL, NULL);
            if (connection >= 0 && count > MAX_CONNECTIONS) close(connection);
            else if (connection >= 0) fds[count++] = (struct pollfd) {.fd = connection, .events = POLLIN};
        }
    }
    for (int i = 0; i < count; i++) close(fds[i].fd);
    running = 0;
    return 0;
}

JNIEXPORT jboolean JNICALL FN(isRun)(JNIEnv *env, jobject self) {
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(initCast)(JNIEnv *env, jobject self, jobject context) {
    char handle[32];
    pthread_mutex_lock(&lock);
    snprintf(handle, sizeof handle, "cast-%d", ++handles);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, handle);
}

JNIEXPORT jint JNICALL FN(sendUpdateCastingConfig)(JNIEnv *env, jobject self, jint width, jint height, jfloat fov,
        jint eye, jint fps, jint bitrate, jobject listener) {
    if (!running) return -1;
    pthread_mutex_lock(&lock);
    config.width = width;
    config.height = height;
    config.fov = fov;
    config.eye = eye;
    config.fps = fps;
    config.bitrate = bitrate;
    pthread_mutex_unlock(&lock);
    report(env, listener, 0);
    return 0;
}

/* checkOpen: the port is opened either way, so it is always checked. */
JNIEXPORT jint JNICALL FN(start)(JNIEnv *env, jobject self, jstring handle, jint port, jint width, jint height,
        jfloat fov, jint eye, jint fps, jint bitrate, jint frameInterval, jobject listener, jboolean checkOpen) {
    return serve(env, port, listener, NULL);
}

JNIEXPORT jint JNICALL FN(startRemoteCast)(JNIEnv *env, jobject self, jstring handle, jint port, jint width,
        jint height, jfloat fov, jint eye, jint fps, jint bitrate, jint frameInterval, jobject listener) {
    return serve(env, port, NULL, listener);
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (running) stopping = 1;
    pthread_mutex_unlock(&lock);
}
