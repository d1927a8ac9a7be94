#!/bin/bash
# The chat's XMPP server for local runs and tests: Debian's prosody on loopback.
#   start                       config, certificate and trust store under $XMPP_DIR, then start prosody
#   register USER HOST PASSWORD create (or reset) an account
#   stop                        stop the prosody started by "start"
# XMPP_DIR (default <project>/target/xmpp) holds everything: prosody.cfg.lua, data/, certs/,
# prosody.log, prosody.pid and truststore.p12 (PKCS12, password $TRUSTSTORE_PASSWORD), which the
# client trusts with -Djavax.net.ssl.trustStore=$XMPP_DIR/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
XMPP_DIR="$(realpath -m "${XMPP_DIR:-$ROOT/target/xmpp}")"
DOMAIN=localhost
PORT=5222
TRUSTSTORE_PASSWORD=changeit
CFG="$XMPP_DIR/prosody.cfg.lua"
PIDFILE="$XMPP_DIR/prosody.pid"
LOG="$XMPP_DIR/prosody.log"

port_answers() {
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null
}

running_pid() { # prints the pid of our prosody if it runs
  local pid
  [ -f "$PIDFILE" ] || return 1
  pid="$(cat "$PIDFILE" 2>/dev/null)"
  [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null || return 1
  grep -q prosody "/proc/$pid/cmdline" 2>/dev/null || return 1
  echo "$pid"
}

write_config() {
  cat > "$CFG" <<EOF
-- written by tools/xmpp-server.sh
data_path = "$XMPP_DIR/data"
pidfile = "$PIDFILE"
-- CI runs as root; mod_posix refuses root without this
run_as_root = true
log = { { levels = { min = "info" }, to = "file", filename = "$LOG" } }

interfaces = { "127.0.0.1" }
c2s_ports = { $PORT }
c2s_require_encryption = true
allow_registration = false
authentication = "internal_hashed"
storage = "internal"

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "version" }
modules_disabled = { "s2s" }

VirtualHost "$DOMAIN"
    ssl = {
        certificate = "$XMPP_DIR/certs/$DOMAIN.crt";
        key = "$XMPP_DIR/certs/$DOMAIN.key";
    }
EOF
}

make_certificate() {
  mkdir -p "$XMPP_DIR/certs"
  if [ ! -f "$XMPP_DIR/certs/$DOMAIN.crt" ] || [ ! -f "$XMPP_DIR/certs/$DOMAIN.key" ]; then
    rm -f "$XMPP_DIR/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$DOMAIN" \
      -addext "subjectAltName=DNS:$DOMAIN" \
      -keyout "$XMPP_DIR/certs/$DOMAIN.key" -out "$XMPP_DIR/certs/$DOMAIN.crt" 2>/dev/null
  fi
  if [ ! -f "$XMPP_DIR/truststore.p12" ]; then
    keytool -importcert -noprompt -alias "$DOMAIN" -file "$XMPP_DIR/certs/$DOMAIN.crt" \
      -keystore "$XMPP_DIR/truststore.p12" -storetype PKCS12 -storepass "$TRUSTSTORE_PASSWORD" >/dev/null 2>&1
  fi
}

start() {
  local pid i
  if pid="$(running_pid)"; then
    echo "prosody already running (pid $pid) on 127.0.0.1:$PORT"
    return 0
  fi
  if port_answers; then
    echo "port $PORT is taken by another program; stop it first" >&2
    return 1
  fi
  mkdir -p "$XMPP_DIR/data"
  make_certificate
  write_config
  rm -f "$PIDFILE"
  setsid prosody --config "$CFG" -F >>"$XMPP_DIR/prosody.out" 2>&1 </dev/null &
  pid=$!
  for i in $(seq 1 100); do
    if port_answers; then
      echo "prosody started (pid $pid) on 127.0.0.1:$PORT, domain $DOMAIN"
      echo "trust store: -Djavax.net.ssl.trustStore=$XMPP_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$TRUSTSTORE_PASSWORD"
      return 0
    fi
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.2
  done
  echo "prosody did not start; see $LOG and $XMPP_DIR/prosody.out" >&2
  tail -n 20 "$XMPP_DIR/prosody.out" "$LOG" >&2 2>/dev/null || true
  kill "$pid" 2>/dev/null || true
  return 1
}

register() {
  if [ $# -ne 3 ]; then
    echo "usage: $0 register USER HOST PASSWORD" >&2
    return 2
  fi
  if [ ! -f "$CFG" ]; then
    echo "no prosody config at $CFG: run '$0 start' first" >&2
    return 1
  fi
  prosodyctl --config "$CFG" register "$1" "$2" "$3"
}

stop() {
  local pid i
  if ! pid="$(running_pid)"; then
    echo "prosody is not running"
    return 0
  fi
  kill "$pid"
  for i in $(seq 1 50); do
    kill -0 "$pid" 2>/dev/null || { echo "prosody stopped"; return 0; }
    sleep 0.2
  done
  kill -9 "$pid" 2>/dev/null || true
  echo "prosody killed"
}

case "${1:-}" in
  start) start ;;
  register) shift; register "$@" ;;
  stop) stop ;;
  *) echo "usage: $0 start | register USER HOST PASSWORD | stop" >&2; exit 2 ;;
esac
