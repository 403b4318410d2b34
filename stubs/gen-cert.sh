#!/usr/bin/env bash
# Stand-in TLS material for the outside hosts: makes, with JDK keytool only,
#   <outdir>/server.p12      key + one self-signed certificate whose SANs list every host of
#                            hosts.txt, localhost and 127.0.0.1 (for -Dstandin.keystore)
#   <outdir>/truststore.p12  that certificate as a trusted entry (for -Djavax.net.ssl.trustStore)
#   <outdir>/standin.pem     the same certificate in PEM (for curl --cacert)
#   <outdir>/hosts           every host -> 127.0.0.1, plus localhost and this machine's name
#                            (for -Djdk.net.hosts.file)
# Passwords: changeit. Does nothing when the outputs are newer than hosts.txt and this script.
# Usage: bash stubs/gen-cert.sh <outdir>
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
out="${1:?usage: gen-cert.sh <outdir>}"
list="$here/hosts.txt"
mkdir -p "$out"
fresh=1
for f in server.p12 truststore.p12 standin.pem hosts; do
  if [[ ! -f "$out/$f" || ! "$out/$f" -nt "$list" || ! "$out/$f" -nt "${BASH_SOURCE[0]}" ]]; then fresh=0; fi
done
if [[ $fresh == 1 ]]; then exit 0; fi

mapfile -t hosts < <(sed -e 's/#.*//' -e 's/[[:space:]]//g' "$list" | grep -v '^$' | sort -u)
san="dns:localhost,ip:127.0.0.1"
for h in "${hosts[@]}"; do san="$san,dns:$h"; done

rm -f "$out/server.p12" "$out/truststore.p12" "$out/standin.pem" "$out/hosts"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -startdate -1d \
  -dname "CN=Zenmelix stand-in, O=stubs" -ext "SAN=$san" -ext "EKU=serverAuth" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -rfc -alias standin -keystore "$out/server.p12" -storepass changeit -file "$out/standin.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$out/standin.pem" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1

{
  echo "# stand-in hosts (stubs/gen-cert.sh): every outside host resolves to the local stand-in server"
  echo "127.0.0.1 localhost $(hostname)"
  for h in "${hosts[@]}"; do echo "127.0.0.1 $h"; done
} > "$out/hosts.tmp"
mv "$out/hosts.tmp" "$out/hosts"
echo "gen-cert: ${#hosts[@]} hosts -> $out"
