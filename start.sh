#!/usr/bin/env bash
# Запуск: заменитель диспетчерского сервера из stubs/ с его данными, затем активность запуска в Robolectric.
cd "$(dirname "$0")"
mkdir -p target
rm -f target/stub.port
java stubs/DispatchServer.java stubs/driver.properties > target/stub.port &
until [ -s target/stub.port ]; do kill -0 $! || exit 1; sleep 1; done
mvn -q test -Dtest=LaunchScreen -Dtaxi.port="$(cat target/stub.port)"
status=$?
kill $!
exit $status
