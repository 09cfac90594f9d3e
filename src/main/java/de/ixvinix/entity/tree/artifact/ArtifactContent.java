/*
 * Abstract base with no members; Jackson maps the "kind" values simple, binary and dsdb to
 * SimpleArtifactContent, BinaryArtifactContent and DsdbArtifactContent, each holding its payload
 * as artifactContent.
 */
package de.ixvinix.entity.tree.artifact;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({ @JsonSubTypes.Type(value = SimpleArtifactContent.class, name = "simple"),
		@JsonSubTypes.Type(value = BinaryArtifactContent.class, name = "binary"),
		@JsonSubTypes.Type(value = DsdbArtifactContent.class, name = "dsdb") })
public abstract class ArtifactContent {
}
