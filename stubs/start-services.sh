#!/usr/bin/env bash
# Starts what eureka809 needs to run locally, all on 127.0.0.1. Safe to run again:
# a service that already listens on its port is left alone.
#   bash stubs/start-services.sh db     MariaDB :3306 (db eureka809, user eureka/eureka) + Redis :6379 (CI uses this)
#   bash stubs/start-services.sh [all]  db + Kafka (KRaft) :9092 + GreenMail SMTP :3025 + the stand-ins
#                                       F3Platform :8090 and UpperPlatform :9000 (when their files exist)
#   bash stubs/start-services.sh stop   stops what `all` started (MariaDB and Redis stay up)
# State (logs, pids, Kafka data, Kafka classpath): /tmp/eureka809-services
set -euo pipefail

MODE=${1:-all}
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
S=/tmp/eureka809-services
GREENMAIL_VERSION=2.1.13
mkdir -p "$S"

# Is something LISTENing on this TCP port? Read from /proc so no probe connection reaches the server.
listening() {
  awk -v p=":$(printf %04X "$1")" '$4 == "0A" && substr($2, length($2) - 4) == p { f = 1 } END { exit !f }' \
    /proc/net/tcp /proc/net/tcp6 2>/dev/null
}

wait_port() { # name port seconds [log]
  local i
  for ((i = 0; i < $3; i++)); do listening "$2" && return 0; sleep 1; done
  echo "ERROR: $1 did not listen on 127.0.0.1:$2 within $3 s" >&2
  [[ -n ${4:-} && -f ${4:-} ]] && tail -n 30 "$4" >&2
  exit 1
}

run_bg() { # name log command... : start in the background, remember the pid
  local name=$1 log=$2; shift 2
  nohup "$@" >"$log" 2>&1 </dev/null &
  echo $! >"$S/$name.pid"
}

mvnq() { mvn -B -q "$@" >"$S/mvn.log" 2>&1 || { cat "$S/mvn.log" >&2; exit 1; }; }

start_db() {
  local missing=() p i
  for p in mariadb-server redis-server; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || missing+=("$p")
  done
  if ((${#missing[@]})); then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
  fi
  # Debian's defaults already bind both to loopback only. If `service` fails, start the daemons directly.
  listening 3306 || service mariadb start >/dev/null || { nohup mysqld_safe >/dev/null 2>&1 & }
  listening 6379 || service redis-server start >/dev/null || redis-server /etc/redis/redis.conf --daemonize yes
  wait_port MariaDB 3306 60
  wait_port Redis 6379 60
  for ((i = 0; i < 60; i++)); do redis-cli -h 127.0.0.1 ping 2>/dev/null | grep -q PONG && break; sleep 1; done
  ((i < 60)) || { echo "ERROR: Redis does not answer PING" >&2; exit 1; }
  mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS eureka809 CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'eureka'@'127.0.0.1' IDENTIFIED BY 'eureka';
CREATE USER IF NOT EXISTS 'eureka'@'localhost' IDENTIFIED BY 'eureka';
GRANT ALL PRIVILEGES ON eureka809.* TO 'eureka'@'127.0.0.1';
GRANT ALL PRIVILEGES ON eureka809.* TO 'eureka'@'localhost';
FLUSH PRIVILEGES;
SQL
  mysql -h127.0.0.1 -ueureka -peureka eureka809 -e 'select 1' >/dev/null
}

start_kafka() {
  listening 9092 && return 0
  local cp="$S/kafka.classpath" props="$S/kafka.properties"
  if [[ ! -s $cp || $ROOT/stubs/kafka/pom.xml -nt $cp ]]; then
    mvnq -f "$ROOT/stubs/kafka/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp"
  fi
  cat >"$props" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$S/kafka-data
auto.create.topics.enable=true
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
  if [[ ! -f $S/kafka-data/meta.properties ]]; then
    java -cp "$(cat "$cp")" kafka.tools.StorageTool format -t "$(java -cp "$(cat "$cp")" kafka.tools.StorageTool random-uuid 2>/dev/null)" \
      -c "$props" >"$S/kafka-format.log" 2>&1 || { cat "$S/kafka-format.log" >&2; exit 1; }
  fi
  run_bg kafka "$S/kafka.log" java -Xmx512m -Dorg.slf4j.simpleLogger.showDateTime=true \
    -Dorg.slf4j.simpleLogger.dateTimeFormat="yyyy-MM-dd HH:mm:ss,SSS" -cp "$(cat "$cp")" kafka.Kafka "$props"
  wait_port Kafka 9092 90 "$S/kafka.log"
}

start_greenmail() {
  listening 3025 && return 0
  local jar="$S/greenmail-standalone-$GREENMAIL_VERSION.jar"
  [[ -f $jar ]] || (cd "$S" && mvnq dependency:copy -Dartifact="com.icegreen:greenmail-standalone:$GREENMAIL_VERSION" -DoutputDirectory="$S")
  run_bg greenmail "$S/greenmail.log" java -Xmx256m -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=3025 \
    -Dgreenmail.auth.disabled -jar "$jar"
  wait_port GreenMail 3025 60 "$S/greenmail.log"
}

start_standins() {
  cd "$ROOT"
  if [[ -f stubs/F3Platform.java ]] && ! listening 8090; then
    run_bg f3 "$S/f3.log" java stubs/F3Platform.java 8090
    wait_port F3Platform 8090 60 "$S/f3.log"
  fi
  if [[ -f stubs/UpperPlatform.java ]] && ! listening 9000; then
    # stdin is the FIFO upper.in, opened read-write so it never sees end-of-file. Send a frame by hand with:
    #   echo 'branch 9200 <bodyHex>' > /tmp/eureka809-services/upper.in      (or 'main <msgIdHex> <bodyHex>')
    [[ -p $S/upper.in ]] || { rm -f "$S/upper.in"; mkfifo "$S/upper.in"; }
    nohup java stubs/UpperPlatform.java port=9000 <>"$S/upper.in" >"$S/upper.log" 2>&1 &
    echo $! >"$S/upper.pid"
    wait_port UpperPlatform 9000 60 "$S/upper.log"
  fi
}

stop_all() {
  local name pid i
  for name in upper f3 greenmail kafka; do
    [[ -f $S/$name.pid ]] || continue
    pid=$(cat "$S/$name.pid")
    # only a java process (guards against a recycled pid)
    if grep -qa java "/proc/$pid/cmdline" 2>/dev/null && kill "$pid" 2>/dev/null; then
      for ((i = 0; i < 30; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
      kill -9 "$pid" 2>/dev/null || true
      echo "stopped $name (pid $pid)"
    fi
    rm -f "$S/$name.pid"
  done
}

summary() {
  printf '%-14s %-22s %s\n' MariaDB 127.0.0.1:3306 "syslog, tag mysqld (no file)" Redis 127.0.0.1:6379 /var/log/redis/redis-server.log
  [[ $MODE == db ]] && return 0
  printf '%-14s %-22s %s\n' Kafka 127.0.0.1:9092 "$S/kafka.log" GreenMail-SMTP 127.0.0.1:3025 "$S/greenmail.log"
  if listening 8090; then printf '%-14s %-22s %s\n' F3Platform 127.0.0.1:8090 "$S/f3.log"; fi
  if listening 9000; then printf '%-14s %-22s %s\n' UpperPlatform 127.0.0.1:9000 "$S/upper.log (stdin: $S/upper.in)"; fi
}

case $MODE in
  db) start_db ;;
  all) start_db; start_kafka; start_greenmail; start_standins ;;
  stop) stop_all; exit 0 ;;
  *) echo "usage: $0 [db|all|stop]" >&2; exit 2 ;;
esac
summary
