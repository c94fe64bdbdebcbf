package id.devcode.security.encoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.SneakyThrows;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.uncommons.maths.random.AESCounterRNG;

public class ExtensionPassword implements PasswordEncoder {

    private static final String SEPARATOR = " ";

    private static final int ITERATION_COUNT = 1000;
    private static final int KEY_LENGTH = 256;
    private static final int SALT_LENGTH = 32;

    @Override
    public String encode(CharSequence rawPassword) {
        return computePasswordHash(rawPassword.toString());
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return verify(rawPassword.toString(), encodedPassword);
    }

    private String computePasswordHash(String input){
        byte[] salt = computeSalt(SALT_LENGTH);
        String computedPassword = computeHash(input, salt);

        return  computedPassword
                + SEPARATOR
                + Base64.getEncoder().encodeToString(salt);
    }

    @SneakyThrows
    private String computeHash(String input, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(
                input.toCharArray(),
                salt,
                ITERATION_COUNT,
                KEY_LENGTH);
        SecretKeyFactory secretKeyFactory
                = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        byte[] hashedPassword
                = secretKeyFactory.generateSecret(spec).getEncoded();

        return Base64.getEncoder().encodeToString(hashedPassword);
    }

    @SneakyThrows
    private byte[] computeSalt(final int length) {
        byte[] buffer = new byte[length];
        new AESCounterRNG().nextBytes(buffer);
        return buffer;
    }

    // Stored form is "<hash> <salt>", both Base64-encoded
    private boolean verify(String password, String hashedPassword) {
        String[] parts = hashedPassword.split(SEPARATOR);
        if (parts.length < 2)
            return false;

        byte[] salt = Base64.getDecoder().decode(parts[1]);
        String computedPassword = computeHash(password, salt);

        return MessageDigest.isEqual(
                parts[0].getBytes(StandardCharsets.UTF_8),
                computedPassword.getBytes(StandardCharsets.UTF_8));
    }

}
