/*
 * Getter-only class metadata built through Lombok's builder; BnDocumentClassifier fills in id,
 * parent, children and locale and leaves description null.
 */
package com.torlavio.cerber.classifier;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DocumentClassInfo implements Serializable {
   
	private String id;
    private String description;
    private String parentName;
    private Set<String> childrenNames;
    private Locale locale;

    
}
