/*
 * Stand-in for SocketCAN, which these machines' kernel lacks (LD_PRELOAD; stubs/with-can0 builds
 * and loads it). javacan stays real: its CAN_RAW socket becomes a UDP socket connected to the
 * can0 stand-in (stubs/Can0Stub.java) on 127.0.0.1, one 16-byte struct can_frame a datagram.
 * Settings: CAN0_STUB_IFACE (the stood-in interface, default can0), CAN0_STUB_PORT (default 29536).
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <dlfcn.h>
#include <errno.h>
#include <net/if.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

#define STUB_PF_CAN 29
#define STUB_SOL_CAN_RAW 101
#define STUB_IFINDEX 4242

static const char *setting(const char *name, const char *fallback) {
    const char *value = getenv(name);
    return value != NULL && *value != '\0' ? value : fallback;
}

unsigned int if_nametoindex(const char *name) {
    unsigned int (*real)(const char *) = dlsym(RTLD_NEXT, "if_nametoindex");
    unsigned int index = real(name);
    if (index == 0 && strcmp(name, setting("CAN0_STUB_IFACE", "can0")) == 0) {
        return STUB_IFINDEX;
    }
    return index;
}

int socket(int domain, int type, int protocol) {
    int (*real)(int, int, int) = dlsym(RTLD_NEXT, "socket");
    if (domain != STUB_PF_CAN) {
        return real(domain, type, protocol);
    }
    return real(AF_INET, SOCK_DGRAM | (type & (SOCK_CLOEXEC | SOCK_NONBLOCK)), 0);
}

/* Joins the stand-in: an empty datagram, answered by an empty one within about a second. */
int bind(int fd, const struct sockaddr *addr, socklen_t len) {
    int (*real)(int, const struct sockaddr *, socklen_t) = dlsym(RTLD_NEXT, "bind");
    if (addr == NULL || addr->sa_family != STUB_PF_CAN) {
        return real(fd, addr, len);
    }
    struct sockaddr_in bus = {.sin_family = AF_INET};
    bus.sin_port = htons((unsigned short) atoi(setting("CAN0_STUB_PORT", "29536")));
    bus.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    struct pollfd answer = {.fd = fd, .events = POLLIN};
    char none;
    if (connect(fd, (const struct sockaddr *) &bus, sizeof bus) == 0 && send(fd, &none, 0, 0) == 0
            && poll(&answer, 1, 1000) == 1 && recv(fd, &none, 1, MSG_DONTWAIT) == 0) {
        return 0;
    }
    errno = ENODEV;
    return -1;
}

int getsockopt(int fd, int level, int name, void *value, socklen_t *len) {
    int (*real)(int, int, int, void *, socklen_t *) = dlsym(RTLD_NEXT, "getsockopt");
    if (level != STUB_SOL_CAN_RAW) {
        return real(fd, level, name, value, len);
    }
    if (value != NULL && len != NULL && *len >= sizeof(int)) {
        *(int *) value = 0;
        *len = sizeof(int);
    }
    return 0;
}

int setsockopt(int fd, int level, int name, const void *value, socklen_t len) {
    int (*real)(int, int, int, const void *, socklen_t) = dlsym(RTLD_NEXT, "setsockopt");
    return level == STUB_SOL_CAN_RAW ? 0 : real(fd, level, name, value, len);
}
