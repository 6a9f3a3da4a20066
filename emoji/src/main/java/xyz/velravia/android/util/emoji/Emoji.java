/*
 * Immutable record that Jackson fills from one entry of the emoji JSON array, each component
 * reading the JSON key named in its JsonProperty annotation, while keys not listed here are
 * skipped instead of failing the parse because ignoreUnknown is true.
 */
package xyz.velravia.android.util.emoji;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public record Emoji(@JsonProperty(value = "emoji") String emoji,
                    @JsonProperty(value = "description") String description,
                    @JsonProperty(value = "category") String category,
                    @JsonProperty(value = "aliases") List <String> aliases,
                    @JsonProperty(value = "tags") List <String> tags,
                    @JsonProperty(value = "unicode_version") String unicodeVersion,
                    @JsonProperty(value = "ios_version") String iosVersion,
                    @JsonProperty(value = "skin_tones") boolean skinTones) {
}
