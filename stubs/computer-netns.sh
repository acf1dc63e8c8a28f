#!/usr/bin/env bash
# Runs the computer stand-in (stubs.Computer) at a private address, as the app only accepts
# private IPv4 computers. Two network namespaces linked only to each other by one veth pair:
#   ralnolor-pc    10.86.0.1  the computer stand-in (LAN receiver 8942, Wi-Fi receiver 8944)
#   ralnolor-phone 10.86.0.2  the phone side (a run of the app that searches or connects)
# Nothing joins them to the machine's own network, so the phone's search broadcasts stay inside.
# Needs root (ip netns). Usage, from the repository root:
#   stubs/computer-netns.sh computer [--name NAME]   make the namespaces, run the stand-in (stdin is its operator)
#   stubs/computer-netns.sh phone COMMAND...         run COMMAND in the phone namespace
#   stubs/computer-netns.sh down                     remove both namespaces
set -e
here=$(cd "$(dirname "$0")" && pwd)
pc=ralnolor-pc phone=ralnolor-phone

up() {
    ip netns list | grep -qw "$pc" && return
    ip netns add "$pc"
    ip netns add "$phone"
    ip link add rl-pc netns "$pc" type veth peer name rl-phone netns "$phone"
    ip -n "$pc" addr add 10.86.0.1/24 brd 10.86.0.255 dev rl-pc
    ip -n "$phone" addr add 10.86.0.2/24 brd 10.86.0.255 dev rl-phone
    for ns in "$pc" "$phone"; do ip -n "$ns" link set lo up; done
    ip -n "$pc" link set rl-pc up
    ip -n "$phone" link set rl-phone up
    # 255.255.255.255 leaves through the link; the link ends in the computer's namespace.
    ip -n "$phone" route add default dev rl-phone
    ip -n "$pc" route add default dev rl-pc
}

case "$1" in
    computer)
        shift
        up
        cp="$here/target/classpath.txt"
        mvn -B -q -o -f "$here/pom.xml" compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile="$cp"
        cd "$here"
        # The namespace reaches no name server: names come from stubs/hosts, so reverse look-ups fail fast.
        exec ip netns exec "$pc" java -Djdk.net.hosts.file=hosts -cp "target/classes:$(cat "$cp")" stubs.Computer "$@"
        ;;
    phone)
        shift
        up
        exec ip netns exec "$phone" "$@"
        ;;
    down)
        ip netns del "$pc" 2>/dev/null || true
        ip netns del "$phone" 2>/dev/null || true
        ;;
    *)
        sed -n '2,12p' "$0"
        exit 2
        ;;
esac
