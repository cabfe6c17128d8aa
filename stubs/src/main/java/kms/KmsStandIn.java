// Stand-in for the AWS KMS service, which can't be had here. It serves the KMS JSON protocol
// (TrentService GenerateDataKey, Encrypt, Decrypt) over HTTPS on 127.0.0.1 with master keys it
// holds: ciphertext blobs are AES-GCM under the named master key with the encryption context as
// associated data, so an unknown key or a wrong context is refused as KMS refuses it. The AWS SDK
// reaches it through its region-file setting (com.amazonaws.regions.RegionUtils.fileOverride).
package kms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KmsStandIn {
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Map<String, byte[]> masterKeys = new ConcurrentHashMap<>();
  private final HttpsServer server;

  /** Serves HTTPS with the key entry of the given JKS file, which must be valid for "localhost". */
  public KmsStandIn(String keystorePath, String password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystorePath)) {
      keyStore.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Creates a 256-bit master key under the given id, e.g. "alias/my-key". */
  public void addKey(String keyId) {
    byte[] key = new byte[32];
    RANDOM.nextBytes(key);
    masterKeys.put(keyId, key);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** Writes the SDK's region file that sends the region's KMS calls here. */
  public void writeRegionFile(File file, String region) throws IOException {
    Files.writeString(file.toPath(), "<XmlOutput><Regions><Region><Name>" + region + "</Name>"
        + "<Endpoint><ServiceName>kms</ServiceName><Http>false</Http><Https>true</Https>"
        + "<Hostname>localhost:" + port() + "</Hostname></Endpoint></Region></Regions></XmlOutput>");
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    Map<String, String> reply = new LinkedHashMap<>();
    try (InputStream in = exchange.getRequestBody()) {
      Map<String, Object> request = new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).object();
      String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
      String context = String.valueOf(new TreeMap<>((Map<?, ?>) request.getOrDefault("EncryptionContext", Map.of())));
      String keyId = (String) request.get("KeyId");
      switch (target) {
        case "TrentService.GenerateDataKey": {
          byte[] plaintext = new byte["AES_128".equals(request.get("KeySpec")) ? 16 : 32];
          RANDOM.nextBytes(plaintext);
          reply.put("KeyId", keyId);
          reply.put("Plaintext", base64(plaintext));
          reply.put("CiphertextBlob", base64(seal(keyId, plaintext, context)));
          break;
        }
        case "TrentService.Encrypt": {
          byte[] plaintext = Base64.getDecoder().decode((String) request.get("Plaintext"));
          reply.put("KeyId", keyId);
          reply.put("CiphertextBlob", base64(seal(keyId, plaintext, context)));
          break;
        }
        case "TrentService.Decrypt": {
          ByteBuffer blob = ByteBuffer.wrap(Base64.getDecoder().decode((String) request.get("CiphertextBlob")));
          byte[] id = new byte[blob.get() & 0xff];
          blob.get(id);
          keyId = new String(id, StandardCharsets.UTF_8);
          byte[] iv = new byte[12];
          blob.get(iv);
          byte[] sealed = new byte[blob.remaining()];
          blob.get(sealed);
          Cipher cipher = cipher(Cipher.DECRYPT_MODE, keyId, iv, context);
          try {
            reply.put("Plaintext", base64(cipher.doFinal(sealed)));
          } catch (GeneralSecurityException e) {
            throw new KmsError("InvalidCiphertextException", "The ciphertext or context is invalid");
          }
          reply.put("KeyId", keyId);
          break;
        }
        default:
          throw new KmsError("UnsupportedOperationException", "Not served here: " + target);
      }
    } catch (KmsError e) {
      status = 400;
      reply.clear();
      reply.put("__type", e.type);
      reply.put("message", e.getMessage());
    } catch (Exception e) {
      status = 500;
      reply.clear();
      reply.put("__type", "KMSInternalException");
      reply.put("message", String.valueOf(e));
    }
    StringBuilder json = new StringBuilder("{");
    reply.forEach((k, v) -> json.append(json.length() > 1 ? "," : "").append('"').append(k).append("\":\"")
        .append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"'));
    byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static String base64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  // Blob: key id length, key id, IV, AES-GCM ciphertext and tag.
  private byte[] seal(String keyId, byte[] plaintext, String context) throws Exception {
    byte[] iv = new byte[12];
    RANDOM.nextBytes(iv);
    byte[] sealed = cipher(Cipher.ENCRYPT_MODE, keyId, iv, context).doFinal(plaintext);
    byte[] id = keyId.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(1 + id.length + iv.length + sealed.length)
        .put((byte) id.length).put(id).put(iv).put(sealed).array();
  }

  private Cipher cipher(int mode, String keyId, byte[] iv, String context) throws Exception {
    byte[] key = masterKeys.get(keyId);
    if (key == null) {
      throw new KmsError("NotFoundException", "Key '" + keyId + "' does not exist");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
    return cipher;
  }

  private static class KmsError extends Exception {
    final String type;

    KmsError(String type, String message) {
      super(message);
      this.type = type;
    }
  }

  // The JSON the SDK sends: objects of strings, numbers, booleans and objects.
  private static class Json {
    private final String text;
    private int at;

    Json(String text) {
      this.text = text;
    }

    Map<String, Object> object() {
      Map<String, Object> map = new LinkedHashMap<>();
      expect('{');
      while (peek() != '}') {
        String key = string();
        expect(':');
        map.put(key, peek() == '{' ? object() : peek() == '"' ? string() : token());
        if (peek() == ',') at++;
      }
      at++;
      return map;
    }

    private String string() {
      expect('"');
      StringBuilder out = new StringBuilder();
      for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
        if (c == '\\') {
          c = text.charAt(at++);
          if (c == 'u') {
            c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
            at += 4;
          } else if ("bfnrt".indexOf(c) >= 0) {
            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
          }
        }
        out.append(c);
      }
      return out.toString();
    }

    private String token() {
      int start = at;
      while (",}".indexOf(text.charAt(at)) < 0) at++;
      return text.substring(start, at).trim();
    }

    private char peek() {
      while (Character.isWhitespace(text.charAt(at))) at++;
      return text.charAt(at);
    }

    private void expect(char c) {
      if (peek() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + at);
      at++;
    }
  }
}
