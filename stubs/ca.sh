#!/bin/bash
# Stand-in for the certificate authority (certs.example) that issues the users' browser
# certificates, a sign-in service outside this program. It makes, once, its own key, the
# server's key store and the trust store that Jetty uses (certs/), and issues user
# certificates that Jetty trusts: certs/<email>.p12 for a browser, certs/<email>.pem for curl.
#   stubs/ca.sh init
#   stubs/ca.sh issue "Common Name" email [organization] [city] [state]
set -e
cd "$(dirname "$0")/.."
mkdir -p certs
cd certs
pass=changeit
case "$1" in
init)
  [ -f ca.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout ca.key -out ca.pem \
    -subj "/CN=UStorit Certificate Authority"
  if [ ! -f server.p12 ]; then
    openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=localhost"
    openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 \
      -out server.crt -extfile <(echo "subjectAltName=DNS:localhost")
    openssl pkcs12 -export -in server.crt -inkey server.key -certfile ca.pem -name server \
      -out server.p12 -passout pass:$pass
  fi
  [ -f trust.p12 ] || keytool -importcert -noprompt -alias ca -file ca.pem -keystore trust.p12 \
    -storetype PKCS12 -storepass $pass
  ;;
issue)
  [ -n "$3" ] || { echo "usage: $0 issue \"Common Name\" email [organization] [city] [state]"; exit 2; }
  subj="/CN=$2/emailAddress=$3"
  [ -n "$4" ] && subj="$subj/O=$4"
  [ -n "$5" ] && subj="$subj/L=$5"
  [ -n "$6" ] && subj="$subj/ST=$6"
  openssl req -newkey rsa:2048 -nodes -keyout "$3.key" -out "$3.csr" -subj "$subj"
  openssl x509 -req -in "$3.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -out "$3.crt"
  cat "$3.crt" "$3.key" > "$3.pem"
  openssl pkcs12 -export -in "$3.crt" -inkey "$3.key" -out "$3.p12" -passout pass:$pass
  echo "certs/$3.pem (curl), certs/$3.p12 (browser, password $pass)"
  ;;
*)
  echo "usage: $0 init | issue \"Common Name\" email [organization] [city] [state]"; exit 2
  ;;
esac
