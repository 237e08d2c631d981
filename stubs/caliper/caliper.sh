#!/usr/bin/env bash
# Stand-in of a Mitutoyo caliper on a serial line (for the Mitutoyo A37 plug-in); not a real device.
# It makes a pseudo-terminal with socat (Debian package socat) at the port name given (default
# /tmp/ttyCALIPER), which the plug-in opens as its serial port (jssc). Each reading on its standard
# input (a number, e.g. -12.345) is sent on the line as the caliper sends it: 01A, the sign, the value
# in 9 characters with 3 decimals and CR, 14 characters (01A-00012.345\r). At the end of its input it
# ends and the pseudo-terminal goes away.     usage: caliper.sh [port]   (then type the readings)
port=${1:-/tmp/ttyCALIPER}
while read -r value; do LC_ALL=C printf '01A%+010.3f\r' "$value"; done | socat -u - "pty,raw,echo=0,link=$port"
