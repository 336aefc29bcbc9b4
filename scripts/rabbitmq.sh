#!/bin/sh
# Starts Debian's rabbitmq-server (if it is not running) and adds the user and password that
# TalkApplication.SERVER_USER_ID / SERVER_PASSWORD name, with rights on the default vhost.
set -e
if ! rabbitmqctl -q await_startup --timeout 3 >/dev/null 2>&1; then
	if rabbitmqctl -q ping >/dev/null 2>&1; then
		rabbitmqctl -q start_app
	else
		rabbitmq-server -detached
	fi
	for i in $(seq 1 60); do
		rabbitmqctl -q await_startup --timeout 5 >/dev/null 2>&1 && break
		sleep 1
	done
fi
rabbitmqctl -q list_users | grep -q '^lip\b' || rabbitmqctl -q add_user lip SERVER_PASSWORD_PLACEHOLDER
rabbitmqctl -q set_permissions -p / lip '.*' '.*' '.*'
