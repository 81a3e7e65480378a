/*
 * Presents a JCR property as a TreeProperty whose values are plain strings for comparison. getItem
 * reads one or many values and the property type's name, turning binary values into Base64 text,
 * which JcrTreeNode.createValue decodes back when writing. A property is a leaf: it has no
 * children and its child id carries index -1.
 */
package org.talvovia.cms7.jcrdiff.content.jcr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.jcr.Binary;
import javax.jcr.Item;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.io.IOUtils;
import org.talvovia.cms7.jcrdiff.JcrDiffException;
import org.talvovia.cms7.jcrdiff.content.ChildId;
import org.talvovia.cms7.jcrdiff.content.Property;
import org.talvovia.cms7.jcrdiff.content.TreeItem;
import org.talvovia.cms7.jcrdiff.content.TreeProperty;

public final class JcrTreeProperty extends JcrTreeItem implements TreeProperty {

    JcrTreeProperty(final Item item) {
        super(item);
    }

    public Property getItem() throws JcrDiffException {
        final javax.jcr.Property jcrProp = (javax.jcr.Property) getJcrItem();
        try {
            // Multi-valued properties yield an array of values, others a single value; both keep
            // the type as its name, such as "String".
            if (jcrProp.isMultiple()) {
                final Value[] jcrValues = jcrProp.getValues();
                final org.talvovia.cms7.jcrdiff.content.Value[] values = new org.talvovia.cms7.jcrdiff.content.Value[jcrValues.length];
                for (int i = 0; i < jcrValues.length; i++) {
                    values[i] = toDiffValue(jcrValues[i]);
                }
                return new Property(jcrProp.getName(), PropertyType.nameFromValue(jcrProp.getType()), values);
            } else {
                return new Property(jcrProp.getName(), PropertyType.nameFromValue(jcrProp.getType()), toDiffValue(jcrProp.getValue()));
            }
        } catch (RepositoryException e) {
            throw new JcrDiffException("Could not create content property to represent JCR one");
        }
    }

    private org.talvovia.cms7.jcrdiff.content.Value toDiffValue(final javax.jcr.Value value) throws JcrDiffException {
        try {
            // Binary content is read fully into memory and Base64-encoded, so bytes 1, 2, 3 become
            // "AQID"; other types use the repository's string form.
            if (value.getType() == PropertyType.BINARY) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Binary binary = value.getBinary();
                InputStream stream = binary.getStream();
                try {
                    IOUtils.copy(stream, baos);
                } finally {
                    stream.close();
                    binary.dispose();
                }
                return new org.talvovia.cms7.jcrdiff.content.Value(Base64.getEncoder().encodeToString(baos.toByteArray()));
            } else {
                return new org.talvovia.cms7.jcrdiff.content.Value(value.getString());
            }
        } catch (IOException e) {
            throw new JcrDiffException(e);
        } catch (RepositoryException e) {
            throw new JcrDiffException(e);
        }
    }

    /**
     * @return this property's child id
     * @throws JcrDiffException
     */
    public ChildId getChildId() throws JcrDiffException {
        // JcrTreeNode.getChildId counts node positions from 0, so -1 sets a property's id apart
        // from any node's with the same name.
        return new ChildId(getItem().getName(), -1);
    }

    /**
     * @return an empty list, as JcrTreeProperty doesn't have children
     */
    public List<TreeItem> getChildren() {
        return Collections.emptyList();
    }
}
