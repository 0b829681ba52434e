/*
 * Builds the message-queue usage configuration, a list of regions that each hold queue
 * definitions, by parsing a base XML resource with JAXB and merging more XML sources into it.
 * get() first collects plugin-generated XML into the static injectedRegions list. It then loads
 * two classpath XML files and merges, in order, the second file, plugin regions, product-line
 * files, domain files, per-app files, files named in a system property, and dynamic queues built
 * from queue metadata. A failure in any step after the two base files is logged, and the remaining
 * steps still run on whatever is already merged. Within a region the first definition of a queue
 * name is kept, unless the system property mq.congig.canreplacestandard.enable is true.
 * Product-line and domain loading set that property only while they run.
 */
package kd.bos.mq.config;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import kd.bos.config.ConfigSense;
import kd.bos.config.SaasLayer;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.MQConfig;
import kd.bos.mq.support.partition.QueueMetaManager;
import kd.bos.util.StringUtils;

/**
 * JAXB binds the class to a root element named "root", and each "region" child becomes a RegionDef
 * through getRegions.
 */
@XmlRootElement(name = "root")
public class UsageConfig {

    private static final String UTF_8 = "UTF-8";

    /**
     * Names the system property whose newline-separated value lists extra domain config files,
     * added after the SPI-provided ones.
     */
    private static final String DOMAIN_MQ_CONFIG_KEY = "domain.mqConfigFiles.config";

    private static Log log = LogFactory.getLog(UsageConfig.class);

    /**
     * The list that mergeRegion appends to and edits in place; on the object returned by get() it
     * is the list parsed from the first base file.
     */
    private List<RegionDef> regions;

    /**
     * Shared across calls: initPluginConfig resets it to null at the start of each get(),
     * injectRegions fills it, and mergeInjectedRegions reads it.
     */
    private static List<RegionDef> injectedRegions;

    /**
     * Returns null if either base XML text is null, and an IOException while reading either base
     * resource ends the JVM through System.exit(-1). Merge order decides which definition wins,
     * because mergeRegion keeps existing queues unless the replace property is set.
     */
    public static UsageConfig get() {

        // Must run before mergeInjectedRegions, which only reads the static list that this call
        // rebuilds.
        initPluginConfig();

        String bosXml = null;
        try {
            try (InputStream in = UsageConfig.class.getResourceAsStream("/kd/bos/mq/bos_mqqueueconfig.xml")) {
                bosXml = StringUtils.fromInputStream(in, UTF_8);
            }
        } catch (IOException e) {
            UsageConfig.log.error("Can't load /kd/bos/mq/bos_mqqueueconfig.xml", e);
            System.exit(-1);
        }
        String xinghanXml = null;
        // The first path is tried first, and the second path is read only when the first resource
        // is absent; the log message names whichever path was tried last.
        String xinghanXmlFileName = "/kd/xinghan/mqqueueconfig.xml";
        try (InputStream in = UsageConfig.class.getResourceAsStream(xinghanXmlFileName)) {
            if (in == null) {
                xinghanXmlFileName = "/kd/bos/mq/xinghan_mqqueueconfig.xml";
                try (InputStream in2 = UsageConfig.class.getResourceAsStream(xinghanXmlFileName)) {
                    xinghanXml = StringUtils.fromInputStream(in2, UTF_8);
                }
            } else {
                xinghanXml = StringUtils.fromInputStream(in, UTF_8);
            }
        } catch (IOException e) {
            UsageConfig.log.error("Can't load " + xinghanXmlFileName, e);
            System.exit(-1);
        }

        if (bosXml != null && xinghanXml != null) {

            UsageConfig base = parse(bosXml);

            UsageConfig xinghanBase = parse(xinghanXml);

            // Queues from the second file are added to matching regions by name, while names
            // already present in the first file keep their first-file definition unless the
            // replace property is already set.
            xinghanBase.getRegions().forEach(v -> base.mergeRegion(v));

            // Each source is wrapped separately so one failing source does not stop the rest, but
            // regions merged before a failure stay in base.
            try {
                mergeInjectedRegions(base);
            } catch (Exception e) {
                UsageConfig.log.error("inject regions config error", e);
            }
            try {
                loadProductLineMqConfigFiles(base);
            } catch (Exception e) {
                UsageConfig.log.error("load loadAppConifgFiles.confg error", e);
            }
            try {
                loadDomainMqConfigFiles(base);
            } catch (Exception e) {
                UsageConfig.log.error("load domain mq config files error", e);
            }
            try {
                loadAppConfigFiles(base);
            } catch (Exception e) {
                UsageConfig.log.error("load loadAppConifgFiles.confg error", e);
            }
            try {
                loadMqConfigFiles(base);
            } catch (Exception e) {
                UsageConfig.log.error("load loadMqConfigFiles.confg error", e);
            }
            try {
                // Runs last because loadFromMC derives dynamic queues from the queue definitions
                // already merged into base.
                loadDynamicConfig(base);
            } catch (Exception e) {
                UsageConfig.log.error("load dynamic queue from zk fail", e);
            }
            return base;

        }
        return null;
    }

    /**
     * Reads "/<appid>/mqbizconfig.xml" for every app id, so an id "abc" gives
     * "/abc/mqbizconfig.xml". Any exception while reading or parsing one file is logged, and the
     * loop moves on to the next id.
     */
    private static void loadAppConfigFiles(UsageConfig base) throws IOException {
        String xml = null;
        try {
            // Class.forName loads and initializes the class; if that fails it is only logged, and
            // app ids are still looked up.
            Class.forName("kd.bos.web.DispatchServiceHelper");
        } catch (Exception e) {
            UsageConfig.log.error("class for DispatchServiceHelper exception", e);
        }

        String[] appIds = getAppIds();
        if (appIds != null) {
            for (String appid : appIds) {
                try (InputStream in = UsageConfig.class.getResourceAsStream("/" + appid + "/mqbizconfig.xml")) {
                    // in为null表示没有该业务的配置文件
                    if (in != null) {
                        try {
                            xml = StringUtils.fromInputStream(in, UTF_8);

                            UsageConfig biz = parse(xml);

                            if (null != biz.regions && biz.regions.size() > 0) {
                                biz.regions.forEach(v -> {
                                    base.mergeRegion(v);
                                });
                            }
                        } catch (Exception ex) {
                            UsageConfig.log.error(ex);
                        }
                    }

                }

            }
        }
    }

    /**
     * Joins the SaasLayer MqQueueConfig entries and the "productline.mqConfigFiles.config"
     * property into one newline-separated list, then merges each named file with replacement of
     * existing queues enabled.
     */
    private static void loadProductLineMqConfigFiles(UsageConfig base) throws IOException {
        String xml = null;
        String configActionFiles = "";
        String[] mqQueueConfigs = SaasLayer.getConfigByType(ConfigSense.MqQueueConfig);
        if (mqQueueConfigs.length > 0) {
            configActionFiles = mqQueueConfigs[0];
            for (int i = 1; i < mqQueueConfigs.length; i++) {
                String configPath = mqQueueConfigs[i];
                configActionFiles = configActionFiles + "\n" + configPath;
            }
        }
        String productlineMqConfigFilesConfig = System.getProperty("productline.mqConfigFiles.config");
        if (StringUtils.isNotEmpty(productlineMqConfigFilesConfig)) {
            if (StringUtils.isEmpty(configActionFiles)) {
                configActionFiles = productlineMqConfigFilesConfig;
            } else {
                configActionFiles = configActionFiles + "\n" + productlineMqConfigFilesConfig;
            }
        }

        if (StringUtils.isEmpty(configActionFiles)) {
            return;
        }

        // 自定义的重复队列配置替换标准队列配置
        boolean replacestandardFlag = Boolean.getBoolean("mq.congig.canreplacestandard.enable");
        if (!replacestandardFlag) {
            System.setProperty("mq.congig.canreplacestandard.enable", "true");
        }

        try {
            // getBytes and InputStreamReader both use the platform default charset, so the text
            // reads back as it was written.
            ByteArrayInputStream is = new ByteArrayInputStream(configActionFiles.getBytes());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String mqConfigFile;
            while ((mqConfigFile = br.readLine()) != null) {
                // Each line is trimmed, and a blank line fails the ".xml" check and is logged as
                // an error.
                mqConfigFile = mqConfigFile.trim();
                if (mqConfigFile.endsWith(".xml")) {
                    // Dots in the name before ".xml" become slashes and a leading slash is added,
                    // so "a.b.mq.xml" becomes "a/b/mq.xml" and then "/a/b/mq.xml".
                    mqConfigFile = mqConfigFile.substring(0, mqConfigFile.length() - ".xml".length()).replaceAll("\\.",
                        "/") + ".xml";
                    if (!mqConfigFile.startsWith("/")) {
                        mqConfigFile = "/" + mqConfigFile;
                    }
                    try (InputStream in = UsageConfig.class.getResourceAsStream(mqConfigFile)) {
                        // in为null表示没有该业务的配置文件
                        if (in != null) {
                            try {
                                xml = StringUtils.fromInputStream(in, UTF_8);
                                UsageConfig biz = parse(xml);

                                if (null != biz.regions && biz.regions.size() > 0) {
                                    biz.regions.forEach(base::mergeRegion);
                                }
                            } catch (IOException ex) {
                                UsageConfig.log.error("Can't load file :" + mqConfigFile, ex);
                            }

                        }

                    }
                } else {
                    UsageConfig.log.error("mq config error ,which not end with .xml:　" + mqConfigFile);
                }

            }
        } finally {
            if (!replacestandardFlag) {
                System.clearProperty("mq.congig.canreplacestandard.enable");
            }
        }
    }

    /**
     * 通过SPI和系统变量加载所有域的MQ队列配置文件
     * 
     * 配置来源：
     * 1. SaasLayer.getConfigByDomains(ConfigSense.MqQueueConfig) SPI加载的域配置
     * 2. System.getProperty("domain.mqConfigFiles.config") 手工添加的域配置文件列表
     */
    static void loadDomainMqConfigFiles(UsageConfig base) throws IOException {
        LinkedHashSet<String> configPaths = collectDomainConfigPaths();

        if (configPaths.isEmpty()) {
            return;
        }

        boolean replacestandardFlag = Boolean.getBoolean("mq.congig.canreplacestandard.enable");
        if (!replacestandardFlag) {
            System.setProperty("mq.congig.canreplacestandard.enable", "true");
        }

        try {
            List<DomainConfigEntry> domainConfigs = loadDomainXmlFiles(configPaths);

            checkDuplicateQueuesAcrossDomains(domainConfigs);

            for (DomainConfigEntry entry : domainConfigs) {
                entry.config.regions.forEach(base::mergeRegion);
            }
        } finally {
            if (!replacestandardFlag) {
                System.clearProperty("mq.congig.canreplacestandard.enable");
            }
        }
    }

    /**
     * The LinkedHashSet keeps SPI paths first and property lines after them, and drops exact
     * repeats; blank property lines are skipped.
     */
    private static LinkedHashSet<String> collectDomainConfigPaths() {
        String[] spiPaths = SaasLayer.getConfigByDomains(ConfigSense.MqQueueConfig);
        LinkedHashSet<String> configPaths = new LinkedHashSet<>(Arrays.asList(spiPaths));

        String sysProp = System.getProperty(DOMAIN_MQ_CONFIG_KEY);
        if (StringUtils.isNotEmpty(sysProp)) {
            for (String line : sysProp.split("\n")) {
                String trimmed = line.trim();
                if (StringUtils.isNotEmpty(trimmed)) {
                    configPaths.add(trimmed);
                }
            }
        }
        return configPaths;
    }

    /**
     * Paths not ending in ".xml" are logged and skipped, and missing resources are skipped
     * silently. Files with no regions are not recorded. Any exception, parse errors included, is
     * logged per file, and the loop continues.
     */
    private static List<DomainConfigEntry> loadDomainXmlFiles(LinkedHashSet<String> configPaths) {
        List<DomainConfigEntry> result = new ArrayList<>();
        for (String rawPath : configPaths) {
            if (!rawPath.trim().endsWith(".xml")) {
                UsageConfig.log.error("domain mq config error, not end with .xml: " + rawPath);
                continue;
            }
            String resourcePath = convertToResourcePath(rawPath);
            try (InputStream in = UsageConfig.class.getResourceAsStream(resourcePath)) {
                if (in == null) {
                    continue;
                }
                String xml = StringUtils.fromInputStream(in, UTF_8);
                UsageConfig biz = parse(xml);
                if (biz.regions != null && !biz.regions.isEmpty()) {
                    // The resource path is kept with each parsed config so duplicate errors can
                    // name both files.
                    result.add(new DomainConfigEntry(resourcePath, biz));
                    UsageConfig.log.info("Loaded domain mq config: {}", resourcePath);
                }
            } catch (Exception e) {
                UsageConfig.log.error("Can't load domain config file: " + resourcePath, e);
            }
        }
        return result;
    }

    /**
     * The caller has already checked the ".xml" suffix; "x.y.queues.xml" maps to
     * "/x/y/queues.xml", and "/a/b.xml" stays "/a/b.xml".
     */
    private static String convertToResourcePath(String path) {
        String converted = path.substring(0, path.length() - ".xml".length()).replaceAll("\\.", "/") + ".xml";
        if (!converted.startsWith("/")) {
            converted = "/" + converted;
        }
        return converted;
    }

    private static void checkDuplicateQueuesAcrossDomains(List<DomainConfigEntry> domainConfigs) {
        // Maps region name to a map of queue name to the path of the file that first declared it.
        Map<String, Map<String, String>> seenQueues = new HashMap<>();

        for (DomainConfigEntry entry : domainConfigs) {
            for (RegionDef regionDef : entry.config.regions) {
                Map<String, String> regionQueues =
                    seenQueues.computeIfAbsent(regionDef.getName(), k -> new HashMap<>());
                for (QueueDef queueDef : regionDef.getQueues()) {
                    String existing = regionQueues.get(queueDef.getName());
                    // This also throws when a single file lists the same queue twice in one
                    // region, or repeats a region with the same queue; queues already in base are
                    // not checked.
                    if (existing != null) {
                        throw new KDException(BosErrorCode.mqServerConfiguration,
                            new Object[] {String.format(
                                "Duplicate QueueDef across domains: region=%s, queue=%s, first=%s, duplicate=%s",
                                regionDef.getName(), queueDef.getName(),
                                existing, entry.filePath)});
                    }
                    regionQueues.put(queueDef.getName(), entry.filePath);
                }
            }
        }
    }

    /**
     * Pairs a parsed domain config with the resource path it came from.
     */
    private static class DomainConfigEntry {
        final String filePath;
        final UsageConfig config;

        DomainConfigEntry(String filePath, UsageConfig config) {
            this.filePath = filePath;
            this.config = config;
        }
    }

    /**
     * Reads the newline-separated "mqConfigFiles.config" property and maps each path as
     * product-line loading does. The replace property is not set here, so a queue name already in
     * a region is ignored unless it was enabled globally. Only IOException is caught, so a parse
     * failure ends the loop.
     */
    private static void loadMqConfigFiles(UsageConfig base) throws IOException {
        String xml = null;
        String configActionFiles = System.getProperty("mqConfigFiles.config");
        if (configActionFiles != null && configActionFiles.trim().length() > 0) {

            ByteArrayInputStream is = new ByteArrayInputStream(configActionFiles.getBytes());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String mqConfigFile;
            while ((mqConfigFile = br.readLine()) != null) {
                mqConfigFile = mqConfigFile.trim();
                if (mqConfigFile.endsWith(".xml")) {
                    mqConfigFile = mqConfigFile.substring(0, mqConfigFile.length() - ".xml".length())
                        .replaceAll("\\.", "/") + ".xml";
                    if (!mqConfigFile.startsWith("/")) {
                        mqConfigFile = "/" + mqConfigFile;
                    }
                    try (InputStream in = UsageConfig.class.getResourceAsStream(mqConfigFile)) {
                        // in为null表示没有该业务的配置文件
                        if (in != null) {
                            try {
                                xml = StringUtils.fromInputStream(in, UTF_8);

                                UsageConfig biz = parse(xml);

                                if (null != biz.regions && biz.regions.size() > 0) {
                                    for (RegionDef tempRegionDef : biz.regions) {
                                        base.mergeRegion(tempRegionDef);
                                    }
                                }
                            } catch (IOException ex) {
                                UsageConfig.log.error("Can't load file :" + mqConfigFile, ex);
                            }

                        }

                    }

                } else {
                    UsageConfig.log.error("mq config error ,which not end with .xml:　" + mqConfigFile);
                }

            }
        }
    }

    /**
     * Calls the static no-argument getSystemAppIds through reflection; if the class or call fails,
     * a warning is logged and an empty array is returned.
     */
    private static String[] getAppIds() {
        Set<String> idSet = new HashSet<>();
        try {
            Class<?> serviceLookupClass = Class.forName("kd.bos.service.lookup.ServiceLookup");
            Method method = serviceLookupClass.getMethod("getSystemAppIds");
            @SuppressWarnings("unchecked")
            Set<String> set = (Set<String>)method.invoke(null);
            idSet = set;
        } catch (Exception e) {
            UsageConfig.log.warn("getSystemAppIds exception ", e);
        }
        return idSet.toArray(new String[0]);
    }

    private static UsageConfig parse(String xml) {
        return parse(new StringReader(xml));
    }

    /**
     * Builds a new JAXBContext on every call. The StAX factory has external entities and DTD
     * support turned off, so these are not processed in the input. Any failure is rethrown as
     * KDException with the mqServerConfiguration code.
     */
    private static UsageConfig parse(Reader reader) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(UsageConfig.class);
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(reader);
            Unmarshaller un = jaxbContext.createUnmarshaller();
            return (UsageConfig)un.unmarshal(xsr);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.mqServerConfiguration, "mq usage config parse error", e);
        }
    }

    public static void main(String[] args) {
    }

    @XmlElements(@XmlElement(name = "region", type = RegionDef.class))
    public List<RegionDef> getRegions() {
        return regions;
    }

    public void setRegions(List<RegionDef> regions) {
        this.regions = regions;
    }

    /**
     * Regions are matched by name. New queue names are appended, and an existing name is replaced
     * only when the property is true: the old entry is removed and the new one appended. Example:
     * existing [q1,q2,q4] with incoming [q2',q3] gives [q1,q2,q4,q3] when the property is false,
     * and [q1,q4,q2',q3] when it is true.
     */
    private void mergeRegion(RegionDef regionDef) {
        // An incoming region with a null queue list is dropped entirely, even when no region of
        // that name exists yet.
        if (null == regionDef || null == regionDef.getQueues()) {
            return;
        }
        boolean existRegion = false;
        RegionDef region;
        for (Iterator<RegionDef> iterator = regions.iterator(); iterator.hasNext();) {
            region = iterator.next();
            if (region.getName().equals(regionDef.getName())) {
                existRegion = true;

                List<QueueDef> queuesLs = region.getQueues();
                // The map is built once from the existing queues, so a name repeated inside the
                // incoming list is appended twice.
                Map<String, QueueDef> queuesMap = new HashMap<>();
                queuesLs.forEach(v -> {
                    queuesMap.put(v.getName(), v);
                });

                regionDef.getQueues().forEach(v -> {
                    // 配置重复处理
                    if (queuesMap.containsKey(v.getName())) {
                        // 自定义域可以替换系统已有队列配置
                        if (Boolean.getBoolean("mq.congig.canreplacestandard.enable")) {
                            queuesLs.remove(queuesMap.get(v.getName()));
                            queuesLs.add(v);
                        }
                    } else {
                        queuesLs.add(v);
                    }
                });
                break;
            }
        }
        if (!existRegion) {
            // The incoming RegionDef object itself is appended, so later merges for that region
            // name change it in place.
            regions.add(regionDef);
        }
    }

    /**
     * Merges the plugin regions in list order and logs them as JSON through fastjson afterwards.
     */
    private static void mergeInjectedRegions(UsageConfig base) {
        if (null == injectedRegions || injectedRegions.isEmpty()) {
            return;
        }
        injectedRegions.forEach(v -> {
            base.mergeRegion(v);
        });
        UsageConfig.log.info("the config loaded from plugins : {}", JSON.toJSONString(injectedRegions));
    }

    /**
     * Null or empty XML is ignored. initPluginConfig clears the static list first, so each get()
     * call holds the plugin regions once, freshly parsed.
     */
    private static void injectRegions(String regionsXml) throws KDException {
        if (!StringUtils.isNotEmpty(regionsXml)) {
            return;
        }
        // A parse failure throws KDException, which initPluginConfig catches and logs for that
        // plugin only.
        UsageConfig injectConfig = parse(regionsXml);
        if (injectedRegions == null) {
            injectedRegions = new ArrayList<>();
        }
        injectedRegions.addAll(injectConfig.regions);

    }

    /**
     * Creates each registered MQConfig extension class with its no-argument constructor and merges
     * the XML from its generateConfig. A failing plugin is logged with its class name and XML, and
     * the others still run. The outer catch covers failing to get the extension classes.
     */
    private static void initPluginConfig() {
        injectedRegions = null;
        try {

            Map<String, Class<?>> classes =
                ExtensionFactory.getExtensionFacotry(MQConfig.class).getExtensionClasses();
            for (Class cls : classes.values()) {
                String xml = null;
                try {
                    MQConfig mqConfig = (MQConfig)cls.newInstance();
                    xml = mqConfig.generateConfig();
                    injectRegions(xml);
                } catch (Exception e) {
                    UsageConfig.log.error("init  register Mq config  plugin [{}] fail: generateConfig= {}",
                        cls.getName(), xml, e);

                }
            }
        } catch (Exception e) {
            UsageConfig.log.error("init PluginConfig fail", e);
        }

    }

    /**
     * Appends the dynamic queues directly to the region with the same name, without mergeRegion,
     * so no duplicate-name check or replacement takes place.
     */
    private static void loadDynamicConfig(UsageConfig base) {

        Map<String, List<QueueDef>> cache = loadFromMC(base);
        if (null == cache || cache.size() <= 0) {
            return;
        }
        base.getRegions().forEach(regionDef -> {
            if (cache.containsKey(regionDef.getName())) {
                regionDef.getQueues().addAll(cache.get(regionDef.getName()));
            }

        });

    }

    /**
     * Each metadata string has the form region@#name@#appid; entries with any other number of
     * parts are skipped, and a result that is not a List gives an empty map. For
     * "r1@#orders@#app7", queue "orders" in region r1 is redefined as "orders.app7".
     */
    private static Map<String, List<QueueDef>> loadFromMC(UsageConfig base) {
        Map<String, List<QueueDef>> cache = new HashMap<>();
        if (null == base || base.getRegions().isEmpty()) {
            return cache;
        }

        Object rs = QueueMetaManager.getQueueMeta("");
        if (rs instanceof List) {
            List queueMetas = (List)rs;
            for (Object queueMeta : queueMetas) {
                String[] split = ((String)queueMeta).split("@#");
                if (split.length != 3) {
                    continue;
                }
                String region = split[0];
                String queueName = split[1];
                String appId = split[2];

                base.getRegions().forEach(baseRegion -> {
                    if (baseRegion.getName().equals(region)) {

                        baseRegion.getQueues().forEach(queueDef -> {
                            // region@#name@#appid
                            if (queueDef.getName().equals(queueName)) {

                                QueueDef defDynamic = QueueManager.redefineQueueDef(queueDef, appId,
                                    queueName + "." + appId);

                                // Dynamic queues are collected in this map instead of being added
                                // right away, because adding to a queue list while forEach walks
                                // it would break that iteration.
                                List<QueueDef> list = cache.get(baseRegion.getName());
                                if (null == list) {
                                    List<QueueDef> dynamicQueues = new ArrayList<>();
                                    dynamicQueues.add(defDynamic);
                                    cache.put(baseRegion.getName(), dynamicQueues);
                                } else {
                                    list.add(defDynamic);
                                }
                            }

                        });

                    }
                });
            }
        }
        return cache;

    }
}
