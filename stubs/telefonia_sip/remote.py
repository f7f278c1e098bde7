#!/usr/bin/env python3
# Stand-in for the native baresip-based SIP engine libtelefonia_sip (can't be had here):
# plays the remote party by sending one command to its UDP control port and printing the reply.
# Usage: remote.py PORT incoming +79991234567 | answer | hangup [reason] | refuse-register [reason] | status
import socket
import sys

s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
s.settimeout(2)
s.sendto(" ".join(sys.argv[2:]).encode(), ("127.0.0.1", int(sys.argv[1])))
try:
    print(s.recv(1024).decode())
except socket.timeout:
    sys.exit("no reply")
