#!/bin/bash
# Makes, for this machine, the key store that ss.skt reads (KeyStoreMgr: WEB-INF/dcert/store/<app name>)
# and the keys of the stand-in server SktServer. In KEYDIR: a root (root.p12/.pem), and a client and a
# server key signed by it (client.p12, server.p12: key, chain and the root; client.pem, server.pem). The
# keys are made once and kept; the store is made anew at each run. The store is a zip of INFO (the alias
# "client"), client.1 (PKCS12: client.p12) and client.2 (PKCS12: the peer certificates to trust: server.pem
# and each PEER.pem given), each AES-encrypted with the 32 characters of md5Hex(PASSWORD) as key.
# usage: bash stubs/sktstub/mkstore.sh [KEYDIR [STORE [PASSWORD [PEER.pem...]]]]
#   defaults: target/dcert, src/main/webapp/WEB-INF/dcert/store/ss, changeit (as base.SsC.DCERT_keyStorePwd)
set -euo pipefail
D=${1:-target/dcert}; S=$(realpath -m "${2:-src/main/webapp/WEB-INF/dcert/store/ss}"); PW=${3:-changeit}
PEERS=(); for p in "${@:4}"; do PEERS+=("$(realpath "$p")"); done
mkdir -p "$D" "$(dirname "$S")"; cd "$D"
kt() { keytool -J-XX:TieredStopAtLevel=1 -storetype PKCS12 -storepass "$PW" "$@"; }
if [ ! -f root.p12 ]; then
  kt -genkeypair -alias root -keyalg RSA -dname CN=ss-root -ext bc:c -validity 3650 -keystore root.p12
  kt -exportcert -alias root -keystore root.p12 -rfc -file root.pem
  for n in client server; do
    kt -genkeypair -alias $n -keyalg RSA -dname CN=ss-$n -validity 3650 -keystore $n.p12
    kt -certreq -alias $n -keystore $n.p12 -file $n.csr
    kt -gencert -alias root -keystore root.p12 -infile $n.csr -outfile $n.pem -rfc -validity 3650
    kt -importcert -noprompt -alias root -file root.pem -keystore $n.p12
    kt -importcert -alias $n -file $n.pem -keystore $n.p12
  done
fi
rm -f trust.p12; i=0
for p in server.pem "${PEERS[@]}"; do kt -importcert -noprompt -alias peer$((i++)) -file "$p" -keystore trust.p12; done
K=$(printf %s "$PW" | md5sum | cut -c1-32 | tr -d '\n' | od -An -tx1 | tr -d ' \n')
printf client | openssl enc -aes-256-ecb -K "$K" -out INFO
openssl enc -aes-256-ecb -K "$K" -in client.p12 -out client.1
openssl enc -aes-256-ecb -K "$K" -in trust.p12 -out client.2
rm -f "$S"; python3 -m zipfile -c "$S" INFO client.1 client.2
echo "key store: $S"
