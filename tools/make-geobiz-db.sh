#!/bin/bash
# Remakes src/main/assets/geobiz_db, the empty database that HomeActivity.copyDatabase installs
# (config/DBHelper.java opens it at version 1 and creates no tables itself).
# usage: bash tools/make-geobiz-db.sh   (needs the sqlite3 command: apt-get install sqlite3)
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
DB="$ROOT/src/main/assets/geobiz_db"
mkdir -p "$(dirname "$DB")"
rm -f "$DB"
sqlite3 "$DB" <<'SQL'
-- message_id is unique: a message that arrives twice (XMPP and push, or again from the
-- server history) is stored once, and insertChatData reports the second insert as failed
CREATE TABLE chat_messages (
    message_id INTEGER UNIQUE,
    content TEXT,
    timestamp INTEGER,
    senderid TEXT,
    sender_name TEXT,
    sender_profile_image TEXT,
    receiverid TEXT,
    receive_name TEXT,
    receive_profile_image TEXT,
    read_flag TEXT,
    read_receipt_flag INTEGER
);
CREATE TABLE Connection_Data (
    FromUser_ID TEXT,
    ToUser_ID TEXT,
    Is_Sync TEXT
);
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
PRAGMA user_version = 1;
SQL
echo "wrote $DB"
