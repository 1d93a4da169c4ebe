#!/bin/sh
# Starts or stops the file-transfer hub in the background, as user @ZENVIZO_USER@ (a template:
# JeeboxHubInstaller replaces the @...@ tokens). Usage: jbxd.sh start|stop|status
home="@ZENVIZO_HOME@"
pidfile="$home/logs/jeebox-hub.pid"
mkdir -p "$home/logs"
case "$1" in
  start)
    nohup "$home/bin/jeebox-hub" >> "$home/logs/jeebox-hub.log" 2>&1 &
    echo $! > "$pidfile" ;;
  stop)
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" && rm -f "$pidfile" ;;
  status)
    [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null && echo running || echo stopped ;;
  *)
    echo "usage: $0 start|stop|status"; exit 1 ;;
esac
