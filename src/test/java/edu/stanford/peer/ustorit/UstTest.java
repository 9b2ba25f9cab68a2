/*
 * Prepares, once per run when the class loads, a MySQL database rebuilt from the project schema
 * and a mock servlet context carrying the init parameters the servlets are given. It then offers
 * static helpers: servlet() initialises a servlet against that context, cert() and newUser() make
 * self-signed certificates with a chosen subject, and request(), get(), post(), getWithCookie()
 * and send() build mock requests and run them through service(). query() and sql() read and write
 * the database over a new connection on each call. All tests share the one database, so they keep
 * apart through names from unique().
 */
package edu.stanford.peer.ustorit;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Test helpers: a fresh ustorit_test database made from the schema once a run, servlets
 * initialised from the same settings as web.xml gives, user certificates, and requests.
 */
public class UstTest {
    static final String DB = "ustorit_test";
    static final String ADMIN = "admin@ustorit.example";
    /**
     * Counter for unique(), changed only under the class lock.
     */
    static int next = 0;
    /**
     * Set in the static block; every servlet built by servlet() gets its init parameters from it.
     */
    static MockServletContext context;

    static {
        try {
            Class.forName("org.gjt.mm.mysql.Driver");
            Connection c = DriverManager.getConnection("jdbc:mysql://localhost/?user=ustorit&password=ustorit");
            Statement s = c.createStatement();
            // Dropping and recreating the database makes each run start from the schema alone. Any
            // failure in this block is rethrown unchecked, so the class fails to load.
            s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
            s.executeUpdate("CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
            s.executeUpdate("USE " + DB);
            // Lines starting with -- are blanked before the split. The split on ';' treats every
            // semicolon as the end of a statement.
            String schema = new String(Files.readAllBytes(new File("src/main/sql/schema.sql").toPath()),
                    StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String stmt : schema.split(";"))
                if (stmt.trim().length() > 0) s.executeUpdate(stmt);
            c.close();
            context = new MockServletContext();
            context.addInitParameter("DatabaseHost", "localhost");
            context.addInitParameter("DatabaseName", DB);
            context.addInitParameter("DatabaseUserName", "ustorit");
            context.addInitParameter("DatabaseUserPassword", "ustorit");
            // A new temporary directory on each run is given as the site's root directory.
            context.addInitParameter("UStoritRootDir", Files.createTempDirectory("ustorit").toString());
            context.addInitParameter("UStoritAdminEmail", ADMIN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A servlet of the site, initialised as the container does. */
    static <T extends HttpServlet> T servlet(T s) throws Exception {
        // init hands the servlet the shared context holding the database, root directory and admin
        // settings.
        s.init(new MockServletConfig(context));
        return s;
    }

    /** A name that no other test uses. */
    static synchronized String unique(String name) {
        // The counter alone keeps names distinct within a run, and the nanoTime remainder (0 to
        // 99999) varies them across runs. For example, the third call with "acme" at a remainder
        // of 41729 gives acme3x41729.
        return name + (++next) + "x" + System.nanoTime() % 100000;
    }

    /** A certificate with the given subject, as the certificate authority issues them. */
    static X509Certificate cert(String cn, String email, String org, String city, String state)
            throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        // Each certificate gets a new key pair, which also signs it.
        KeyPair kp = g.generateKeyPair();
        X500NameBuilder n = new X500NameBuilder(BCStyle.INSTANCE);
        // Email and CN are always present. O, L and ST are added only when given, so tests can
        // sign in users with no organization or place.
        n.addRDN(BCStyle.EmailAddress, email).addRDN(BCStyle.CN, cn);
        if (org != null) n.addRDN(BCStyle.O, org);
        if (city != null) n.addRDN(BCStyle.L, city);
        if (state != null) n.addRDN(BCStyle.ST, state);
        Date now = new Date();
        // Issuer and subject are the same name, so the certificate is self-signed. Its serial is
        // the current time in milliseconds, and it is valid for one day (86400000 ms).
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(n.build(),
                BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86400000L), n.build(),
                kp.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    /** A new user's certificate, in a domain that gets a home locker of the given quota. */
    static X509Certificate newUser(String cn, int quota) throws Exception {
        String domain = unique("d") + ".example";
        // Each call makes its own domain with its own rule, so the quota applies to this user
        // alone.
        sql("insert into rules values ('" + domain + "', " + quota + ")");
        return cert(cn, unique("u") + "@" + domain, "Org", "Town", "CA");
    }

    static MockHttpServletRequest request(String method, X509Certificate cert, String... params) {
        MockHttpServletRequest r = new MockHttpServletRequest(method, "/");
        // The certificate goes in the standard servlet attribute for client certificates, as a
        // one-element array. A null cert leaves no certificate, as for a password sign-in.
        if (cert != null)
            r.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { cert });
        // params alternate name and value; an odd count throws on the last name.
        for (int i = 0; i < params.length; i += 2)
            r.addParameter(params[i], params[i + 1]);
        return r;
    }

    static MockHttpServletResponse send(HttpServlet s, MockHttpServletRequest r) throws Exception {
        MockHttpServletResponse res = new MockHttpServletResponse();
        // service() dispatches on the request method, so get() and post() reach the servlet's GET
        // and POST handling.
        s.service(r, res);
        return res;
    }

    static MockHttpServletResponse get(HttpServlet s, X509Certificate cert, String... params)
            throws Exception {
        return send(s, request("GET", cert, params));
    }

    static MockHttpServletResponse post(HttpServlet s, X509Certificate cert, String... params)
            throws Exception {
        return send(s, request("POST", cert, params));
    }

    static MockHttpServletResponse getWithCookie(HttpServlet s, Cookie c, String... params)
            throws Exception {
        MockHttpServletRequest r = request("GET", null, params);
        r.setCookies(c);
        return send(s, r);
    }

    /** The user's uid, signing him in (and so creating him) first. */
    static String uid(X509Certificate cert) throws Exception {
        // Goes straight to UserFactory, without any servlet or request.
        return UserFactory.getUser(cert).getUid();
    }

    /** The first column of the first row, or null. */
    static String query(String sql) throws Exception {
        Connection c = connect();
        ResultSet rs = c.createStatement().executeQuery(sql);
        // Only the first column of the first row is read; with no rows the result is null.
        String v = rs.next() ? rs.getString(1) : null;
        c.close();
        return v;
    }

    static void sql(String sql) throws Exception {
        Connection c = connect();
        c.createStatement().executeUpdate(sql);
        c.close();
    }

    private static Connection connect() throws Exception {
        // Unlike the connection in the static block, this one opens the test database itself.
        return DriverManager.getConnection("jdbc:mysql://localhost/" + DB + "?user=ustorit&password=ustorit");
    }
}
