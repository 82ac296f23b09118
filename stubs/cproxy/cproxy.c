/*
 * Stand-in for the vendor's native proxy library "cproxy" (libcproxy.so), written for the
 * tests and the example. The vendor's library cannot be had; this one exports every native
 * method of com.ixmelor.cproxy.CProxyJNI so that all of them bind, and does plainly:
 *
 *  - init() runs a forward HTTP proxy on 127.0.0.1 (port picked by the kernel). Absolute-form
 *    requests ("GET http://host:port/path HTTP/1.1") are sent on to their origin in origin-form
 *    with "Connection: close", and the origin's response goes back with "Connection: close" and
 *    "Proxy-Connection: close" (one request per client connection, which the proxy then closes,
 *    so the client must not keep it for another); CONNECT host:port is tunnelled. 400 for bad
 *    requests, 502 when the origin cannot be reached. Host names are looked up first in the file
 *    named by the JVM property jdk.net.hosts.file (read at init, as the tests set it), then with
 *    getaddrinfo.
 *    TLS is tunnelled, never terminated.
 *  - The setters keep what they are given; getValue reads it back. getValue ids:
 *      31  proxy state: 1 running, 0 stopped (as CProxyJNI.getState reads it)
 *      40  SSL state set by enableSSL/disableSSL: 1 enabled, 0 disabled
 *      41  number of refreshListener calls
 *      42  number of reportMetricsPlaceholder calls
 *      43  number of reportSuspendedPlaceholder calls
 *      44  entries in the last setServerList, 45 entries in the last setTLSProxyList
 *      46..49  the network type, subtype, MCC and MNC of the last setDeviceNetworkInfo
 *      50  1 once setReportMetricsInfo named a static method of its class with reportMetrics'
 *          signature (the metrics callback a real library would call), else 0
 *    Any other id in 0..63 gives the int last stored by setValue (0 when unset).
 *  - getValueByString(id, s) gives the int stored for id by setValue if the string stored
 *    for the same id by setString equals s, else -1.
 *  - genKeysAndCerts runs the openssl command line (CPROXY_OPENSSL, else openssl on PATH,
 *    else /usr/bin/openssl) in a temporary folder and returns, as KeyManager indexes it:
 *      [0] server private key, [1] root CA private key, [2] server certificate, [3] root CA
 *    certificate (PEM). When a usable CA is passed in (a certificate in rootCert or certName,
 *    and its matching private key in rootKey or rootCert) it signs with that CA and [1] and [3]
 *    are null, i.e. "root unchanged". Host names come from pexp (DNS or IP subjectAltNames,
 *    wildcards allowed). Gives null on failure.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/wait.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_ixmelor_cproxy_CProxyJNI_##name
#define NIDS 64
#define HDR_MAX 65536
#define MAXCONN 1024
#define LOCKED(stmts) do { pthread_mutex_lock(&mu); stmts; pthread_mutex_unlock(&mu); } while (0)

/* ---- settings ---- */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int ivals[NIDS];
static char *svals[NIDS];
static char *server_list, *tls_list, *client_key, *debuglog, *syslog_path, *ssl_key, *ssl_cert;
static char *rs_pkg, *rs_fn, *rm_pkg, *rm_fn, *last_domain, *last_uid, *last_msg;
static jlong server_time;
static int netinfo[4], ssl_on, refresh_count, metrics_count, suspended_count, last_metrics_id;
static int server_count, tls_count, rm_ok;
static char hosts_file[1024];

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static char *jdup_el(JNIEnv *env, jobjectArray a, int i) {
    jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
    char *d = jdup(env, s);
    if (s) (*env)->DeleteLocalRef(env, s);
    return d;
}

/* Replaces *slot with a copy of s, under the settings lock. */
static void keep(JNIEnv *env, char **slot, jstring s) {
    char *d = jdup(env, s);
    LOCKED(free(*slot); *slot = d);
}

/* Joins a String[] with ',' into *slot; gives the number of entries, or -1 for null. */
static int keep_list(JNIEnv *env, char **slot, jobjectArray a) {
    int n = a ? (*env)->GetArrayLength(env, a) : -1;
    size_t len = 1;
    char *out = calloc(1, 1);
    for (int i = 0; out && i < n; i++) {
        char *s = jdup_el(env, a, i);
        size_t l = s ? strlen(s) : 0;
        char *o = realloc(out, len + l + 1);
        if (o) {
            out = o;
            if (i) strcat(out, ",");
            if (s) strcat(out, s);
            len += l + 1;
        }
        free(s);
    }
    if (n < 0) {
        free(out);
        out = NULL;
    }
    LOCKED(free(*slot); *slot = out);
    return n;
}

/* ---- proxy ---- */
static pthread_mutex_t run_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t conn_mu = PTHREAD_MUTEX_INITIALIZER;
static int conns[MAXCONN]; /* fd + 1 of open client/origin sockets, 0 = free slot */
static volatile int running, stopping, listen_fd = -1, listen_port = -1;
static pthread_t accept_thr;

static void track(int fd, int on) {
    pthread_mutex_lock(&conn_mu);
    for (int i = 0; i < MAXCONN; i++)
        if (on ? conns[i] == 0 : conns[i] == fd + 1) { conns[i] = on ? fd + 1 : 0; break; }
    pthread_mutex_unlock(&conn_mu);
}

static void untrack_close(int fd) {
    if (fd < 0) return;
    track(fd, 0);
    close(fd);
}

static int send_all(int fd, const char *b, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, b, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        b += w;
        n -= (size_t)w;
    }
    return 0;
}

static void reply(int fd, const char *status) {
    char b[160];
    int n = snprintf(b, sizeof b, "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
    send_all(fd, b, (size_t)n);
}

/* Looks host up in the hosts file given by jdk.net.hosts.file; copies the address into ip. */
static int hosts_lookup(const char *host, char *ip, size_t iplen) {
    char line[1024], *save, *tok, *addr;
    int found = 0;
    if (!hosts_file[0]) return 0;
    FILE *f = fopen(hosts_file, "r");
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        if (!(addr = strtok_r(line, " \t\r\n", &save))) continue;
        while (!found && (tok = strtok_r(NULL, " \t\r\n", &save)))
            if (strcasecmp(tok, host) == 0) { snprintf(ip, iplen, "%s", addr); found = 1; }
    }
    fclose(f);
    return found;
}

/* Connects to host:port, trying each address for up to 10 s; gives the socket or -1. */
static int connect_to(const char *host, const char *port) {
    struct addrinfo hints, *res, *ai;
    char ip[256];
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (hosts_lookup(host, ip, sizeof ip)) host = ip;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    for (ai = res; ai; ai = ai->ai_next) {
        if ((fd = socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0)) < 0) continue;
        int fl = fcntl(fd, F_GETFL), r, err = 0;
        socklen_t el = sizeof err;
        fcntl(fd, F_SETFL, fl | O_NONBLOCK);
        r = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (r < 0 && errno == EINPROGRESS) {
            struct pollfd p = {fd, POLLOUT, 0};
            if (poll(&p, 1, 10000) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && !err) r = 0;
        }
        if (r == 0) { fcntl(fd, F_SETFL, fl); break; }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/* Splits "host:port" or "[v6]:port" in place; port falls back to def. */
static int split_hostport(char *a, char **host, char **port, char *def) {
    char *c;
    if (*a == '[') {
        if (!(c = strchr(a, ']'))) return -1;
        *c++ = 0;
        *host = a + 1;
        if (*c && *c != ':') return -1;
        *port = *c ? c + 1 : def;
    } else {
        *host = a;
        c = strrchr(a, ':');
        if (c && strchr(a, ':') != c) c = NULL; /* bare IPv6: no port */
        if (c) *c++ = 0;
        *port = c ? c : def;
    }
    if (!**host || !**port || strspn(*port, "0123456789") != strlen(*port)) return -1;
    return 0;
}

/* Copies the header lines from l up to end (each ending in CRLF) to out, less the hop-by-hop ones
 * that the proxy sets itself, then adds close and the blank line; gives the length written. */
static size_t put_headers(char *out, char *l, char *end, const char *close) {
    size_t on = 0;
    while (l < end) {
        char *e = memmem(l, (size_t)(end - l), "\r\n", 2);
        size_t ll = (size_t)(e - l) + 2;
        if (strncasecmp(l, "Proxy-Connection:", 17) && strncasecmp(l, "Connection:", 11) &&
            strncasecmp(l, "Keep-Alive:", 11) && strncasecmp(l, "Proxy-Authorization:", 20)) {
            memcpy(out + on, l, ll);
            on += ll;
        }
        l += ll;
    }
    return on + (size_t)sprintf(out + on, "%s\r\n", close);
}

/* Relays both ways. The client's EOF is passed on as a half-close; the origin's EOF ends it.
 * With head set (plain HTTP), the origin's response head is held until complete and passed on
 * with close headers of the proxy's own (see put_headers); HDR_MAX bytes hold it. */
static void relay(int c, int o, char *head) {
    struct pollfd p[2] = {{c, POLLIN, 0}, {o, POLLIN, 0}};
    char b[16384], *out = head ? head + HDR_MAX : NULL, *e;
    size_t hn = 0;
    for (;;) {
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (p[i].fd < 0 || !(p[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
            ssize_t r = recv(p[i].fd, b, sizeof b, 0);
            if (r < 0 && errno == EINTR) continue;
            if (r <= 0) {
                if (i == 1) return;
                shutdown(o, SHUT_WR);
                p[0].fd = -1;
            } else if (i == 1 && head) {
                if (hn + (size_t)r > HDR_MAX) return;
                memcpy(head + hn, b, (size_t)r);
                hn += (size_t)r;
                if (!(e = memmem(head, hn, "\r\n\r\n", 4))) continue;
                char *l = (char *)memmem(head, hn, "\r\n", 2) + 2; /* after the status line */
                memcpy(out, head, (size_t)(l - head));
                size_t on = (size_t)(l - head) + put_headers(out + (l - head), l, e + 2,
                                                            "Connection: close\r\nProxy-Connection: close\r\n");
                if (send_all(c, out, on) < 0 || send_all(c, e + 4, (size_t)(head + hn - e - 4)) < 0) return;
                head = NULL;
            } else if (send_all(i ? c : o, b, (size_t)r) < 0) {
                return;
            }
        }
    }
}

static void *client_thread(void *arg) {
    int c = (int)(intptr_t)arg, o = -1;
    /* buf holds the request head, then relay's response head and its rewritten copy */
    char *buf = malloc(2 * HDR_MAX + 64), *out = malloc(HDR_MAX + 64), *end = NULL;
    size_t n = 0, on = 0;
    struct timeval tv = {30, 0};
    if (!buf || !out) goto done;
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    while (!(end = memmem(buf, n, "\r\n\r\n", 4))) {
        ssize_t r;
        if (n == HDR_MAX) { reply(c, "400 Bad Request"); goto done; }
        r = recv(c, buf + n, HDR_MAX - n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) goto done;
        n += (size_t)r;
    }
    tv.tv_sec = 0;
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    char *hdrs = memmem(buf, n, "\r\n", 2), *body = end + 4;
    *hdrs = 0;
    hdrs += 2; /* header lines, each ending in CRLF, up to end + 2 */
    char *method = buf, *target = strchr(buf, ' '), *version = target ? strchr(target + 1, ' ') : NULL;
    char *host, *port, *path;
    if (!version) { reply(c, "400 Bad Request"); goto done; }
    *target++ = 0;
    *version++ = 0;
    if (strncmp(version, "HTTP/", 5) || !*method || !*target) { reply(c, "400 Bad Request"); goto done; }

    if (strcasecmp(method, "CONNECT") == 0) {
        if (split_hostport(target, &host, &port, "443")) { reply(c, "400 Bad Request"); goto done; }
        if ((o = connect_to(host, port)) < 0) { reply(c, "502 Bad Gateway"); goto done; }
        track(o, 1);
        if (stopping || send_all(c, "HTTP/1.1 200 Connection established\r\n\r\n", 39) < 0) goto done;
    } else {
        if (strncasecmp(target, "http://", 7)) { reply(c, "400 Bad Request"); goto done; }
        char *auth = target + 7, *p = strpbrk(auth, "/?"), save = p ? *p : 0, *at;
        if (p) *p = 0;
        if ((at = strrchr(auth, '@'))) auth = at + 1; /* drop user info */
        char authbuf[512];
        snprintf(authbuf, sizeof authbuf, "%s", auth);
        if (split_hostport(authbuf, &host, &port, "80")) { reply(c, "400 Bad Request"); goto done; }
        if (p) *p = save;
        path = p ? p : "/";
        on = (size_t)snprintf(out, HDR_MAX, "%s %s%s %s\r\n", method, *path == '?' ? "/" : "", path, version);
        on += put_headers(out + on, hdrs, end + 2, "Connection: close\r\n");
        if ((o = connect_to(host, port)) < 0) { reply(c, "502 Bad Gateway"); goto done; }
        track(o, 1);
        if (stopping || send_all(o, out, on) < 0) goto done;
    }
    if (body < buf + n && send_all(o, body, (size_t)(buf + n - body)) < 0) goto done;
    free(out);
    out = NULL;
    relay(c, o, strcasecmp(method, "CONNECT") ? buf : NULL);
done:
    free(buf);
    free(out);
    untrack_close(o);
    untrack_close(c);
    return NULL;
}

static void *accept_loop(void *arg) {
    int lfd = (int)(intptr_t)arg;
    while (!stopping) {
        struct pollfd p = {lfd, POLLIN, 0};
        if (poll(&p, 1, 250) <= 0) continue;
        int c = accept(lfd, NULL, NULL);
        if (c < 0) {
            if (errno != EINTR && errno != EAGAIN && errno != ECONNABORTED) usleep(10000);
            continue;
        }
        fcntl(c, F_SETFD, FD_CLOEXEC);
        track(c, 1);
        pthread_t t;
        pthread_attr_t at;
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &at, client_thread, (void *)(intptr_t)c) != 0) untrack_close(c);
        pthread_attr_destroy(&at);
    }
    return NULL;
}

/* Keeps the JVM's jdk.net.hosts.file property (if any) for host look-ups. */
static void read_hosts_property(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    char *v = NULL;
    if (gp) {
        jstring k = (*env)->NewStringUTF(env, "jdk.net.hosts.file");
        v = jdup(env, (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, k));
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    snprintf(hosts_file, sizeof hosts_file, "%s", v ? v : "");
    free(v);
}

JNIEXPORT jint FN(init)(JNIEnv *env, jclass cls) {
    struct sockaddr_in a;
    socklen_t al = sizeof a;
    int one = 1, fd;
    pthread_mutex_lock(&run_mu);
    if (running) { pthread_mutex_unlock(&run_mu); return 1; }
    read_hosts_property(env);
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if ((fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0)) < 0) goto fail;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 128) ||
        getsockname(fd, (struct sockaddr *)&a, &al))
        goto fail;
    stopping = 0;
    if (pthread_create(&accept_thr, NULL, accept_loop, (void *)(intptr_t)fd)) goto fail;
    listen_fd = fd;
    listen_port = ntohs(a.sin_port);
    running = 1;
    pthread_mutex_unlock(&run_mu);
    return 0;
fail:
    if (fd >= 0) close(fd);
    pthread_mutex_unlock(&run_mu);
    return -1;
}

JNIEXPORT jint FN(shutdown)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&run_mu);
    if (running) {
        stopping = 1;
        shutdown(listen_fd, SHUT_RDWR);
        pthread_join(accept_thr, NULL);
        close(listen_fd);
        pthread_mutex_lock(&conn_mu); /* wake the client threads; they close their own sockets */
        for (int i = 0; i < MAXCONN; i++)
            if (conns[i]) shutdown(conns[i] - 1, SHUT_RDWR);
        pthread_mutex_unlock(&conn_mu);
        listen_fd = listen_port = -1;
        running = 0;
    }
    pthread_mutex_unlock(&run_mu);
    return 0;
}

JNIEXPORT jint FN(getPort)(JNIEnv *env, jclass cls) { return running ? listen_port : -1; }

/* 0 while the proxy runs, 1 otherwise (the id is not looked at). */
JNIEXPORT jint FN(check)(JNIEnv *env, jclass cls, jint id) { return running ? 0 : 1; }

JNIEXPORT jint FN(getValue)(JNIEnv *env, jclass cls, jint id) {
    int v = 0;
    pthread_mutex_lock(&mu);
    switch (id) {
    case 31: v = running ? 1 : 0; break;
    case 40: v = ssl_on; break;
    case 41: v = refresh_count; break;
    case 42: v = metrics_count; break;
    case 43: v = suspended_count; break;
    case 44: v = server_count; break;
    case 45: v = tls_count; break;
    case 46: case 47: case 48: case 49: v = netinfo[id - 46]; break;
    case 50: v = rm_ok; break;
    default: v = id >= 0 && id < NIDS ? ivals[id] : 0;
    }
    pthread_mutex_unlock(&mu);
    return v;
}

JNIEXPORT jint FN(setValue)(JNIEnv *env, jclass cls, jint id, jint v) {
    if (id < 0 || id >= NIDS) return -1;
    LOCKED(ivals[id] = v);
    return 0;
}

JNIEXPORT void FN(setString)(JNIEnv *env, jclass cls, jint id, jstring s) {
    if (id >= 0 && id < NIDS) keep(env, &svals[id], s);
}

/* Gives the int stored for id if the string stored for id equals s, else -1. */
JNIEXPORT jint FN(getValueByString)(JNIEnv *env, jclass cls, jint id, jstring s) {
    char *c = jdup(env, s);
    int v = -1;
    pthread_mutex_lock(&mu);
    if (c && id >= 0 && id < NIDS && svals[id] && strcmp(svals[id], c) == 0) v = ivals[id];
    pthread_mutex_unlock(&mu);
    free(c);
    return v;
}

JNIEXPORT jboolean FN(setServerList)(JNIEnv *env, jclass cls, jobjectArray hosts) {
    int n = keep_list(env, &server_list, hosts);
    LOCKED(server_count = n < 0 ? 0 : n);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(setTLSProxyList)(JNIEnv *env, jclass cls, jobjectArray pairs) {
    int n = keep_list(env, &tls_list, pairs);
    LOCKED(tls_count = n < 0 ? 0 : n);
    return n >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(setServerTime)(JNIEnv *env, jclass cls, jlong t) { LOCKED(server_time = t); }

JNIEXPORT void FN(setDeviceNetworkInfo)(JNIEnv *env, jclass cls, jint type, jint sub, jint mcc, jint mnc) {
    LOCKED(netinfo[0] = type; netinfo[1] = sub; netinfo[2] = mcc; netinfo[3] = mnc);
}

JNIEXPORT void FN(setReportSuspendedInfo)(JNIEnv *env, jclass cls, jstring pkg, jstring fn) {
    keep(env, &rs_pkg, pkg);
    keep(env, &rs_fn, fn);
}

JNIEXPORT void FN(setReportMetricsInfo)(JNIEnv *env, jclass cls, jstring pkg, jstring fn) {
    keep(env, &rm_pkg, pkg);
    keep(env, &rm_fn, fn);
    char *c = jdup(env, pkg), *f = jdup(env, fn);
    for (char *p = c; p && *p; p++)
        if (*p == '.') *p = '/';
    jclass k = c ? (*env)->FindClass(env, c) : NULL;
    jmethodID m = k && f ? (*env)->GetStaticMethodID(env, k, f,
            "(ILjava/lang/String;ILjava/lang/String;II[J[J[J[JLjava/lang/String;)V") : NULL;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    LOCKED(rm_ok = m != NULL);
    free(c);
    free(f);
}

JNIEXPORT void FN(reportMetricsPlaceholder)(JNIEnv *env, jclass cls, jint id, jstring domain, jint connType,
        jstring path, jint method, jint flag, jlongArray http, jlongArray tcp, jlongArray proxyStatus,
        jlongArray ssl, jstring customDimJSON) {
    keep(env, &last_domain, domain);
    LOCKED(metrics_count++; last_metrics_id = id);
}

JNIEXPORT void FN(reportSuspendedPlaceholder)(JNIEnv *env, jclass cls, jstring uid, jstring msg) {
    keep(env, &last_uid, uid);
    keep(env, &last_msg, msg);
    LOCKED(suspended_count++);
}

JNIEXPORT void FN(refreshListener)(JNIEnv *env, jclass cls) { LOCKED(refresh_count++); }

JNIEXPORT void FN(setClientKey)(JNIEnv *env, jclass cls, jstring k) { keep(env, &client_key, k); }
JNIEXPORT void FN(setDebuglogFile)(JNIEnv *env, jclass cls, jstring p) { keep(env, &debuglog, p); }
JNIEXPORT void FN(setSyslogFile)(JNIEnv *env, jclass cls, jstring p) { keep(env, &syslog_path, p); }

/* Records the paths; the stand-in only tunnels TLS, so this changes no traffic. */
JNIEXPORT jint FN(enableSSL)(JNIEnv *env, jclass cls, jstring key, jstring cert) {
    keep(env, &ssl_key, key);
    keep(env, &ssl_cert, cert);
    LOCKED(ssl_on = 1);
    return 0;
}

JNIEXPORT jint FN(disableSSL)(JNIEnv *env, jclass cls) {
    LOCKED(ssl_on = 0);
    return 0;
}

/* ---- certificates ---- */
static const char *CERT_SCRIPT =
    "cd \"$1\" || exit 1\n"
    "O=${CPROXY_OPENSSL:-$(command -v openssl || echo /usr/bin/openssl)}\n"
    "if [ -s ca.pem ] && [ -s ca.key ]; then\n"
    "  a=$(\"$O\" x509 -in ca.pem -noout -pubkey) && b=$(\"$O\" pkey -in ca.key -passin pass: -pubout) &&\n"
    "  [ -n \"$a\" ] && [ \"$a\" = \"$b\" ] || { echo 'given CA key does not match, making a new CA'; rm -f ca.pem ca.key; }\n"
    "fi\n"
    "if [ ! -s ca.pem ]; then\n"
    "  \"$O\" req -x509 -new -newkey rsa:2048 -nodes -sha256 -days 3650 -config ca.cnf -extensions v3_ca"
    " -keyout ca.key -out ca.pem || exit 1\n"
    "  : > newca\n"
    "fi\n"
    "\"$O\" req -new -newkey rsa:2048 -nodes -sha256 -config srv.cnf -keyout srv.key -out srv.csr || exit 1\n"
    "\"$O\" x509 -req -sha256 -days 825 -in srv.csr -CA ca.pem -CAkey ca.key -passin pass: -CAcreateserial"
    " -extfile srv.cnf -extensions v3_srv -out srv.pem || exit 1\n";

static int write_file(const char *dir, const char *name, const char *text) {
    char p[1400];
    snprintf(p, sizeof p, "%s/%s", dir, name);
    FILE *f = fopen(p, "w");
    if (!f) return -1;
    fputs(text, f);
    return fclose(f);
}

static char *read_file(const char *dir, const char *name) {
    char p[1400], *b = NULL;
    long n;
    snprintf(p, sizeof p, "%s/%s", dir, name);
    FILE *f = fopen(p, "r");
    if (!f) return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0 && (b = calloc(1, (size_t)n + 1)))
        if (fread(b, 1, (size_t)n, f) != (size_t)n) { free(b); b = NULL; }
    fclose(f);
    return b;
}

static void remove_dir(const char *dir) {
    DIR *d = opendir(dir);
    struct dirent *e;
    char p[1400];
    while (d && (e = readdir(d)))
        if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) {
            snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
            unlink(p);
        }
    if (d) closedir(d);
    rmdir(dir);
}

#define CERT_MARK "-----BEGIN CERTIFICATE-----"
#define KEY_MARK "PRIVATE KEY-----"
static int has(const char *s, const char *mark) { return s && strstr(s, mark) != NULL; }

/* A name fit for a subjectAltName and the config file: letters, digits, . - _ * : only. */
static int good_name(const char *s) {
    return s && *s && strlen(s) < 254 && strspn(s, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_*:") == strlen(s);
}

static int run_script(const char *dir) {
    char log[1400];
    snprintf(log, sizeof log, "%s/log", dir);
    int lfd = open(log, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600), nfd = open("/dev/null", O_RDONLY | O_CLOEXEC), st = -1;
    const char *sh = access("/bin/sh", X_OK) == 0 ? "/bin/sh" : "/system/bin/sh";
    pid_t pid = lfd >= 0 && nfd >= 0 ? fork() : -1;
    if (pid == 0) {
        dup2(nfd, 0); dup2(lfd, 1); dup2(lfd, 2);
        execl(sh, "sh", "-c", CERT_SCRIPT, "sh", dir, (char *)NULL);
        _exit(127);
    }
    if (lfd >= 0) close(lfd);
    if (nfd >= 0) close(nfd);
    if (pid > 0) while (waitpid(pid, &st, 0) < 0 && errno == EINTR) {}
    if (pid > 0 && WIFEXITED(st) && WEXITSTATUS(st) == 0) return 0;
    char *l = read_file(dir, "log");
    fprintf(stderr, "cproxy stand-in: certificate generation failed:\n%s\n", l ? l : "(no output)");
    free(l);
    return -1;
}

JNIEXPORT jobjectArray FN(genKeysAndCerts)(JNIEnv *env, jclass cls, jobjectArray pexp, jstring rootCert,
        jstring rootKey, jstring extra, jstring certName) {
    char tmpl[1024], cnf[16384], alt[12288] = "", *res[4] = {0}, *cn = NULL;
    char *args[3] = {jdup(env, rootCert), jdup(env, rootKey), jdup(env, certName)};
    const char *tmp = getenv("TMPDIR"), *ca_cert = NULL, *ca_key = NULL;
    int n = pexp ? (*env)->GetArrayLength(env, pexp) : 0, ndns = 0, nip = 0, ok = 0;
    jobjectArray out = NULL;
    snprintf(tmpl, sizeof tmpl, "%s/cproxy-certs-XXXXXX", tmp && *tmp ? tmp : "/tmp");
    /* The CA to reuse: a certificate in rootCert or else certName, its key in rootKey or else
     * rootCert (KeyManager's call passes them in another order than the parameter names say). */
    ca_cert = has(args[0], CERT_MARK) ? args[0] : has(args[2], CERT_MARK) ? args[2] : NULL;
    ca_key = has(args[1], KEY_MARK) ? args[1] : has(args[0], KEY_MARK) ? args[0] : NULL;
    for (int i = 0; i < n; i++) {
        char *h = jdup_el(env, pexp, i);
        unsigned char ab[16];
        size_t l = strlen(alt);
        if (good_name(h) && l + strlen(h) + 32 < sizeof alt) {
            int ip = inet_pton(AF_INET, h, ab) == 1 || inet_pton(AF_INET6, h, ab) == 1;
            snprintf(alt + l, sizeof alt - l, "%s.%d = %s\n", ip ? "IP" : "DNS", ip ? ++nip : ++ndns, h);
            if (!cn && !ip && strlen(h) <= 64) cn = strdup(h);
        }
        free(h);
    }
    if (args[2] && !strstr(args[2], "-----") && good_name(args[2]) && strlen(args[2]) <= 64) {
        free(cn);
        cn = strdup(args[2]);
    }
    if (ndns + nip == 0 || !mkdtemp(tmpl)) goto done;
    snprintf(cnf, sizeof cnf,
             "[req]\ndistinguished_name = dn\nprompt = no\n[dn]\nCN = cproxy stand-in root CA\n"
             "[v3_ca]\nbasicConstraints = critical,CA:TRUE\nkeyUsage = critical,keyCertSign,cRLSign\n"
             "subjectKeyIdentifier = hash\n");
    ok = write_file(tmpl, "ca.cnf", cnf) == 0;
    snprintf(cnf, sizeof cnf,
             "[req]\ndistinguished_name = dn\nprompt = no\n[dn]\nCN = %s\n"
             "[v3_srv]\nbasicConstraints = CA:FALSE\nkeyUsage = critical,digitalSignature,keyEncipherment\n"
             "extendedKeyUsage = serverAuth\nsubjectAltName = @alt\n[alt]\n%s",
             cn ? cn : "cproxy stand-in server", alt);
    ok = ok && write_file(tmpl, "srv.cnf", cnf) == 0;
    if (ok && ca_cert && ca_key)
        ok = write_file(tmpl, "ca.pem", ca_cert) == 0 && write_file(tmpl, "ca.key", ca_key) == 0;
    if (ok && run_script(tmpl) == 0) {
        char p[1400];
        snprintf(p, sizeof p, "%s/newca", tmpl);
        int made = access(p, F_OK) == 0; /* the script made a new CA: return it too */
        res[0] = read_file(tmpl, "srv.key");
        res[2] = read_file(tmpl, "srv.pem");
        if (made) { res[1] = read_file(tmpl, "ca.key"); res[3] = read_file(tmpl, "ca.pem"); }
        if (res[0] && res[2] && (!made || (res[1] && res[3]))) {
            jclass sc = (*env)->FindClass(env, "java/lang/String");
            out = sc ? (*env)->NewObjectArray(env, 4, sc, NULL) : NULL;
            for (int i = 0; out && i < 4; i++)
                if (res[i]) (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, res[i]));
        }
    }
    remove_dir(tmpl);
done:
    for (int i = 0; i < 4; i++) free(res[i]);
    for (int i = 0; i < 3; i++) free(args[i]);
    free(cn);
    return out;
}
