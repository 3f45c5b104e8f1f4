#!/bin/sh
# Stand-in for the Orderman base-station driver: the native program that the Orderman server starts
# as a child process (setting orderman.driverpath) and that talks to the radio base station on a
# serial port. No base station or handheld is here, so this one takes a plain file in place of the
# serial device (setting orderman.device): each line "receivedtele <orderman id> <instruction code>
# <hex data>" appended to that file goes to the server as the base station would report it, and each
# "sendtele ..." line the server writes is appended to the file <device>.sent.
# The server starts it as: orderman-driver.sh --device=<file> --baudRate=<rate>
device=
for arg in "$@"; do
    case "$arg" in
        --device=*) device="${arg#--device=}" ;;
    esac
done
tail -n 0 -f "$device" &
tailpid=$!
trap 'kill $tailpid 2>/dev/null' EXIT
trap 'exit 0' TERM INT
exec 3<&0
cat <&3 >> "$device.sent" &
wait $!
