/*
 * bosguard: NativeGuard.streamsOnly. Installs a seccomp filter on every thread of the process
 * that refuses to make IPv4 and IPv6 datagram sockets (EPERM), so nothing in the process can
 * send UDP around the proxy (WebRTC, QUIC, DNS). Unix datagram sockets (Android's log) and all
 * other calls stay allowed. The filter can't be removed. Returns 0, or a nonzero code: the errno
 * of a failed call, or the id of a thread that could not take the filter.
 */
#include <jni.h>
#include <errno.h>
#include <stddef.h>
#include <unistd.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/syscall.h>
#include <linux/audit.h>
#include <linux/filter.h>
#include <linux/seccomp.h>

#if defined(__x86_64__)
#define GUARD_ARCH AUDIT_ARCH_X86_64
#elif defined(__aarch64__)
#define GUARD_ARCH AUDIT_ARCH_AARCH64
#elif defined(__arm__)
#define GUARD_ARCH AUDIT_ARCH_ARM
#endif

JNIEXPORT jint JNICALL Java_app_bos404_io_browser_NativeGuard_streamsOnly(JNIEnv *env, jclass type) {
#ifndef GUARD_ARCH
	/* socket() may go through socketcall here, which the filter below does not see */
	return ENOSYS;
#else
	/* args are read as their low 32 bits: these machines are little-endian */
	struct sock_filter code[] = {
		BPF_STMT(BPF_LD | BPF_W | BPF_ABS, offsetof(struct seccomp_data, arch)),
		BPF_JUMP(BPF_JMP | BPF_JEQ | BPF_K, GUARD_ARCH, 0, 9),
		BPF_STMT(BPF_LD | BPF_W | BPF_ABS, offsetof(struct seccomp_data, nr)),
		BPF_JUMP(BPF_JMP | BPF_JEQ | BPF_K, __NR_socket, 0, 7),
		BPF_STMT(BPF_LD | BPF_W | BPF_ABS, offsetof(struct seccomp_data, args[0])),
		BPF_JUMP(BPF_JMP | BPF_JEQ | BPF_K, AF_INET, 1, 0),
		BPF_JUMP(BPF_JMP | BPF_JEQ | BPF_K, AF_INET6, 0, 4),
		BPF_STMT(BPF_LD | BPF_W | BPF_ABS, offsetof(struct seccomp_data, args[1])),
		/* the low bits hold the type; SOCK_NONBLOCK and SOCK_CLOEXEC sit above them */
		BPF_STMT(BPF_ALU | BPF_AND | BPF_K, 0xf),
		BPF_JUMP(BPF_JMP | BPF_JEQ | BPF_K, SOCK_DGRAM, 0, 1),
		BPF_STMT(BPF_RET | BPF_K, SECCOMP_RET_ERRNO | EPERM),
		BPF_STMT(BPF_RET | BPF_K, SECCOMP_RET_ALLOW),
	};
	struct sock_fprog prog = { sizeof(code) / sizeof(code[0]), code };
	if (prctl(PR_SET_NO_NEW_PRIVS, 1, 0, 0, 0) != 0)
		return errno ? errno : -1;
	/* TSYNC puts the filter (and no-new-privs) on every thread, not just this one */
	long done = syscall(SYS_seccomp, SECCOMP_SET_MODE_FILTER, SECCOMP_FILTER_FLAG_TSYNC, &prog);
	if (done != 0)
		return done > 0 ? (jint) done : (errno ? errno : -1);
	return 0;
#endif
}
