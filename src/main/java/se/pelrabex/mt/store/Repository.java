/*
 * Maps repository.json onto its fields with one Jackson mapper that reads and writes fields only.
 * read and bind turn JSON into a Repository, link each workspace and attribute type back to it,
 * and seed the ID counter from the largest ID in the workspaces. save writes the entire repository
 * back to the Source kept from reading. createLocal builds a minimal new file as a JSON tree
 * rather than through the class.
 */
package se.pelrabex.mt.store;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

/**
 * A repository as its repository.json holds it. Saving any of its objects
 * writes the whole repository through its writer.
 */
public class Repository implements MTRepository {

    public static final int FORMAT_VERSION = 1;
    public static final String FILE_NAME = "repository.json";

    /**
     * Only fields are detected, so getters such as getWorkspaces do not become properties. Unknown
     * properties are skipped when reading, and null fields are left out when writing. The mix-ins
     * make Rectangle and Point write only their public x, y, width and height, not derived getters
     * such as getLocation.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setSerializationInclusion(Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .addMixIn(Rectangle.class, FieldsOnly.class)
            .addMixIn(Point.class, FieldsOnly.class);

    /**
     * Has rectangles and points written as their fields alone.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    private abstract static class FieldsOnly {
    }

    /**
     * Where a repository is read from and written to.
     */
    interface Source {

        /**
         * The caller closes the stream; read does so with try-with-resources.
         */
        InputStream read() throws IOException;

        /**
         * Receives the whole serialized repository on each save.
         */
        void write(byte[] content) throws IOException;
    }

    /**
     * A file without formatVersion keeps this default after binding, whereas
     * LocalRepositoryConnection reads the raw tree and sees 0.
     */
    private int formatVersion = FORMAT_VERSION;
    private String title;
    private List<Language> languages = new ArrayList<>();
    private List<User> users = new ArrayList<>();
    /**
     * Type ID to a color string that getCurrentColorScheme passes to Color.decode.
     */
    private Map<String, String> colorScheme = new HashMap<>();
    private Map<String, Map<String, String>> publishProfiles = new LinkedHashMap<>();
    private List<Workspace> workspaces = new ArrayList<>();
    private List<AttributeType> attributeTypes = new ArrayList<>();
    private Map<String, Boolean> configuration = new HashMap<>();

    private transient Store store;
    private transient Source source;
    /**
     * Not stored; bind recomputes it from the workspaces each time the repository is read.
     */
    private transient long lastID;

    /**
     * Reads a repository from its source.
     */
    static Repository read(Source source) throws IOException {
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream in = source.read()) {
            return bind(MAPPER.readTree(in), source);
        }
    }

    /**
     * Makes a repository of what was read from the source, with its objects
     * joined.
     */
    static Repository bind(JsonNode content, Source source) throws IOException {
        Repository repository = MAPPER.treeToValue(content, Repository.class);
        for (Workspace workspace : repository.workspaces) {
            workspace.link(repository);
            // For example, workspaces whose last IDs are 12 and 40 leave lastID at 40, so the
            // first nextID returns 41.
            repository.lastID = Math.max(repository.lastID, workspace.getLastID());
        }
        for (AttributeType type : repository.attributeTypes) {
            type.link(repository);
        }
        repository.source = source;
        return repository;
    }

    /**
     * Writes a new repository in the folder: one workspace, one language and
     * the user.
     */
    public static void createLocal(File directory, String title, String userName) throws IOException {
        // Key names match the fields, so bind reads the result; the file holds no models or
        // attribute types.
        ObjectNode content = MAPPER.createObjectNode().put("formatVersion", FORMAT_VERSION).put("title", title);
        content.putArray("languages").addObject().put("id", "en").put("name", "English");
        content.putArray("users").addObject().put("userName", userName);
        content.putArray("workspaces").addObject().put("id", 1).put("title", "Main");
        MAPPER.writeValue(new File(directory, FILE_NAME), content);
    }

    /**
     * Reads the repository of a folder without opening it in the store.
     */
    public static Repository readLocal(File directory) throws IOException {
        // The connection is only used as a Source here, with no store or user. Its constructor
        // parses the file, and read then opens it again; saving the result writes back to the same
        // file.
        return read(new LocalRepositoryConnection(null, null, directory));
    }

    boolean isCurrentVersion() {
        return formatVersion == FORMAT_VERSION;
    }

    Source getSource() {
        return source;
    }

    void setStore(Store store) {
        this.store = store;
    }

    Store getStore() {
        return store;
    }

    /**
     * @return an id that no object of the repository has
     */
    synchronized long nextID() {
        // Synchronized pre-increment, so concurrent callers get distinct values above the seed set
        // by bind.
        return ++lastID;
    }

    /**
     * @return the repository configuration's setting, false if it has none
     */
    public boolean isConfigured(String key) {
        // equals treats both a missing key and a null value as false.
        return Boolean.TRUE.equals(configuration.get(key));
    }

    /**
     * Writes the repository back where it was read from.
     */
    public synchronized void save() {
        try {
            // Serializes every workspace and model on each call. The IOException is rethrown
            // unchecked because save declares no checked exception.
            source.write(MAPPER.writeValueAsBytes(this));
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not save repository " + title, ex);
        }
    }

    /**
     * @return the store's current language, or the first language if the
     *         repository is not open
     */
    Language getCurrentLanguage() {
        if (store != null && store.getCurrentLanguage() != null) {
            return (Language) store.getCurrentLanguage();
        }
        // Throws when the repository lists no languages.
        return languages.get(0);
    }

    List<Language> getLanguages() {
        return languages;
    }

    List<User> getUsers() {
        return users;
    }

    public List<Workspace> getWorkspaces() {
        return Collections.unmodifiableList(workspaces);
    }

    public Workspace addWorkspace(String title) {
        // The new ID is one more than the largest: IDs 1 and 3 give 4, and none gives 1. Neither
        // this nor removeWorkspace saves.
        long id = workspaces.stream().mapToLong(Workspace::getID).max().orElse(0) + 1;
        Workspace workspace = new Workspace(id, title);
        workspace.link(this);
        workspaces.add(workspace);
        return workspace;
    }

    public void removeWorkspace(Workspace workspace) {
        workspaces.remove(workspace);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Iterable<MTWorkspaceHeader> findWorkspaceHeaders() {
        return new ArrayList<>(workspaces);
    }

    @Override
    public MTRepository expand() {
        return this;
    }

    @Override
    public MTColorScheme getCurrentColorScheme() {
        // Looks up the color on each call; an unknown type gives null, and a malformed string
        // makes Color.decode throw NumberFormatException.
        return type -> {
            String color = colorScheme.get(type.getID());
            return color == null ? null : Color.decode(color);
        };
    }

    AttributeType findAttributeType(long id) {
        return attributeTypes.stream().filter(type -> type.getID() == id).findFirst().orElse(null);
    }

    @Override
    public List<MTAttributeType> findAttributeTypes() {
        return new ArrayList<>(attributeTypes);
    }

    @Override
    public Properties getPublishProfile(String name) {
        // An unknown profile name gives null; otherwise each call returns a new Properties copy.
        Map<String, String> profile = publishProfiles.get(name);
        if (profile == null) {
            return null;
        }
        Properties properties = new Properties();
        properties.putAll(profile);
        return properties;
    }
}
