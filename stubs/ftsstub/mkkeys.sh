#!/bin/bash
# Makes, for this machine, the keys of the full-text connection (ss.fts.FtsPool) and of its stand-in
# server stubs/ftsstub/FtsStub, in KEYDIR: a root (root.p12, root.pem); server.p12 (the stand-in's key
# for 127.0.0.1/localhost, signed by the root); client.p12 (the client key FtsPool loads, SsC.FTS_dcertFileName,
# signed by the root); trust.p12 (the root: the trust store FtsPool sets, SsC.FTS_javaTrustStoreFileName,
# and the one the stand-in checks client keys with). Made once and kept.
# usage: bash stubs/ftsstub/mkkeys.sh [KEYDIR [PASSWORD]]   defaults: target/fts, changeit (as base.SsC)
set -euo pipefail
D=${1:-target/fts}; PW=${2:-changeit}
mkdir -p "$D"; cd "$D"
[ -f trust.p12 ] && exit 0
kt() { keytool -J-XX:TieredStopAtLevel=1 -storetype PKCS12 -storepass "$PW" "$@"; }
kt -genkeypair -alias root -keyalg RSA -dname CN=ss-fts-root -ext bc:c -validity 3650 -keystore root.p12
kt -exportcert -alias root -keystore root.p12 -rfc -file root.pem
for n in server client; do
  ext=(); [ $n = server ] && ext=(-ext san=ip:127.0.0.1,dns:localhost)
  kt -genkeypair -alias $n -keyalg RSA -dname CN=ss-fts-$n -validity 3650 -keystore $n.p12
  kt -certreq -alias $n -keystore $n.p12 -file $n.csr
  kt -gencert -alias root -keystore root.p12 -infile $n.csr -outfile $n.pem -rfc -validity 3650 "${ext[@]}"
  kt -importcert -noprompt -alias root -file root.pem -keystore $n.p12
  kt -importcert -alias $n -file $n.pem -keystore $n.p12
done
kt -importcert -noprompt -alias root -file root.pem -keystore trust.p12.tmp
mv trust.p12.tmp trust.p12
echo "fts keys: $(pwd)"
