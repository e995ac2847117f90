/*
 * ericapi.c - a stand-in for the ERiC library and the ELSTER server, built
 * for this project's tests and demo. It is not the real library.
 *
 * It offers only the functions the Java wrapper calls (see EricapiLibrary.java):
 * a small static Finanzamt table, a Steuernummer check without check digits,
 * PKCS#12 certificate handles, a rule check, a "server" that keeps received
 * data sets in <logPfad>/elster-server/ and a plain one-page PDF printer.
 * Needs libxml2 and OpenSSL 3 (libcrypto); see the Makefile.
 */
#define _DEFAULT_SOURCE

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>

#include <libxml/parser.h>
#include <libxml/tree.h>
#include <openssl/bio.h>
#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/pkcs12.h>
#include <openssl/x509.h>

/* Error codes, numbers as in Errorcode.java. */
#define ERIC_OK 0
#define ERIC_GLOBAL_PRUEF_FEHLER 610001002
#define ERIC_GLOBAL_FEHLERMELDUNG_NICHT_VORHANDEN 610001007
#define ERIC_GLOBAL_STEUERNUMMER_UNGUELTIG 610001034
#define ERIC_GLOBAL_STEUERNUMMER_FALSCHE_LAENGE 610001035
#define ERIC_GLOBAL_STEUERNUMMER_NICHT_NUMERISCH 610001036
#define ERIC_GLOBAL_LANDESNUMMER_UNBEKANNT 610001037
#define ERIC_GLOBAL_BUFANR_UNBEKANNT 610001038
#define ERIC_GLOBAL_DATENARTVERSION_XML_INKONSISTENT 610001044
#define ERIC_GLOBAL_NICHT_INITIALISIERT 610001081
#define ERIC_GLOBAL_FEHLER_INITIALISIERUNG 610001083
#define ERIC_GLOBAL_VERSCHLUESSELUNGS_PARAMETER_NICHT_ANGEGEBEN 610001206
#define ERIC_GLOBAL_UNGUELTIGER_PARAMETER 610001222
#define ERIC_TRANSFER_ERR_XML_NHEADER 610101292
#define ERIC_CRYPT_E_INVALID_HANDLE 610201101
#define ERIC_CRYPT_E_MAX_SESSION 610201102
#define ERIC_CRYPT_E_PSE_PATH 610201105
#define ERIC_CRYPT_E_PIN_WRONG 610201106
#define ERIC_CRYPT_E_P12_READ 610201111
#define ERIC_IO_FEHLER 610301001
#define ERIC_IO_PARSE_FEHLER 610301006
#define ERIC_PRINT_UNGUELTIGER_DATEI_PFAD 610501004

/* Flags of EricBearbeiteVorgang. */
#define ERIC_VALIDIERE 2
#define ERIC_SENDE 4
#define ERIC_DRUCKE 32

/* Step ids reported to the global progress callback (see CallbackHandler.java). */
#define ID_EINLESEN 10
#define ID_VORBEREITEN 20
#define ID_VALIDIEREN 30
#define ID_SENDEN 40
#define ID_DRUCKEN 50

#define MAX_ZERTIFIKATE 16
#define ELSTER_NS "http://www.elster.de/elsterxml/schema/v11"
#define ANZAHL(a) ((int)(sizeof(a) / sizeof((a)[0])))

/* ---- Public types (must match the JNA interface) ---- */

typedef void (*EricFortschrittCallback)(int id, int pos, int max, void *userData);

typedef struct {
    int version, zertifikatHandle;
    const char *pin, *abrufCode;
} eric_verschluesselungs_parameter_t;

typedef struct {
    int version, vorschau, ersteSeite, duplexDruck;
    const char *pdfName, *fussText;
} eric_druck_parameter_t;

/* A growable, always 0-terminated char buffer; also used internally. */
typedef struct EricRueckgabepuffer {
    char *data;
    size_t len, cap;
} puffer_t;
typedef puffer_t *EricRueckgabepufferHandle;

/* ---- Static data ---- */

static const struct {
    int code;
    const char *text;
} fehlertexte[] = {
    {ERIC_OK, "Verarbeitung fehlerfrei."},
    {ERIC_GLOBAL_PRUEF_FEHLER, "Bei der Regelprüfung wurden Fehler im Datensatz gefunden."},
    {ERIC_GLOBAL_FEHLERMELDUNG_NICHT_VORHANDEN, "Zu diesem Fehlercode ist keine Fehlermeldung vorhanden."},
    {ERIC_GLOBAL_STEUERNUMMER_UNGUELTIG, "Die Steuernummer ist ungültig."},
    {ERIC_GLOBAL_STEUERNUMMER_FALSCHE_LAENGE, "Die Steuernummer hat eine falsche Länge."},
    {ERIC_GLOBAL_STEUERNUMMER_NICHT_NUMERISCH, "Die Steuernummer enthält nicht nur Ziffern."},
    {ERIC_GLOBAL_LANDESNUMMER_UNBEKANNT, "Die Landesnummer ist unbekannt."},
    {ERIC_GLOBAL_BUFANR_UNBEKANNT, "Die Finanzamtsnummer ist unbekannt."},
    {ERIC_GLOBAL_DATENARTVERSION_XML_INKONSISTENT, "Die Datenartversion passt nicht zur DatenArt im TransferHeader."},
    {ERIC_GLOBAL_NICHT_INITIALISIERT, "Die Bibliothek ist nicht initialisiert."},
    {ERIC_GLOBAL_FEHLER_INITIALISIERUNG, "Das Protokollverzeichnis kann nicht angelegt werden."},
    {ERIC_GLOBAL_VERSCHLUESSELUNGS_PARAMETER_NICHT_ANGEGEBEN, "Für diesen Vorgang fehlen die Verschlüsselungsparameter."},
    {ERIC_GLOBAL_UNGUELTIGER_PARAMETER, "Ein übergebener Parameter ist ungültig."},
    {ERIC_TRANSFER_ERR_XML_NHEADER, "Der Server hat die Daten wegen eines fehlerhaften NutzdatenHeaders abgewiesen."},
    {ERIC_CRYPT_E_INVALID_HANDLE, "Das Zertifikat-Handle ist ungültig."},
    {ERIC_CRYPT_E_MAX_SESSION, "Es sind zu viele Zertifikate gleichzeitig geöffnet."},
    {ERIC_CRYPT_E_PSE_PATH, "Die Zertifikatsdatei wurde nicht gefunden oder ist nicht lesbar."},
    {ERIC_CRYPT_E_PIN_WRONG, "Die PIN ist falsch."},
    {ERIC_CRYPT_E_P12_READ, "Die Zertifikatsdatei ist keine lesbare PKCS#12-Datei."},
    {ERIC_IO_FEHLER, "Die Daten konnten auf dem Server nicht abgelegt werden."},
    {ERIC_IO_PARSE_FEHLER, "Die XML-Daten sind nicht wohlgeformt."},
    {ERIC_PRINT_UNGUELTIGER_DATEI_PFAD, "Die PDF-Datei kann nicht geschrieben werden."},
};

static const struct {
    const char *nummer, *name;
} laender[] = {
    {"11", "Berlin"},
    {"28", "Baden-Württemberg"},
    {"51", "Nordrhein-Westfalen"},
};

/* The Land of a Finanzamt is given by the first two digits of its number. */
static const struct {
    const char *nummer, *name, *strasse, *plz, *ort;
} finanzaemter[] = {
    {"1127", "Charlottenburg", "Bismarckstraße 48", "10627", "Berlin"},
    {"1116", "Neukölln", "Thiemannstraße 1", "12059", "Berlin"},
    {"2834", "Karlsruhe-Stadt", "Schlossplatz 14", "76131", "Karlsruhe"},
    {"2893", "Stuttgart I", "Rotebühlplatz 30", "70173", "Stuttgart"},
    {"5103", "Düsseldorf-Nord", "Roßstraße 68", "40476", "Düsseldorf"},
    {"5133", "Düsseldorf-Altstadt", "Kaiserstraße 52", "40479", "Düsseldorf"},
    {"5147", "Düsseldorf-Süd", "Kruppstraße 110", "40227", "Düsseldorf"},
};

/* ---- Global state, reset by EricBeende ---- */

static struct {
    char *logdir; /* NULL while not initialised */
    EricFortschrittCallback global_cb, cb;
    void *global_daten, *daten;
    struct {
        int id; /* 0: slot free */
        char *pfad;
    } zert[MAX_ZERTIFIKATE];
    int letzte_id;
} st;

/* ---- Buffers ---- */

/* Makes room for n more chars and the terminating 0. */
static void puffer_platz(puffer_t *p, size_t n) {
    if (p->len + n + 1 <= p->cap) return;
    while (p->len + n + 1 > p->cap)
        p->cap = p->cap ? 2 * p->cap : 256;
    if ((p->data = realloc(p->data, p->cap)) == NULL) abort();
}

static void puffer_add(puffer_t *p, const char *s, size_t n) {
    puffer_platz(p, n);
    memcpy(p->data + p->len, s, n);
    p->len += n;
    p->data[p->len] = '\0';
}

static void puffer_printf(puffer_t *p, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    puffer_platz(p, (size_t)n);
    va_start(ap, fmt);
    vsnprintf(p->data + p->len, (size_t)n + 1, fmt, ap);
    va_end(ap);
    p->len += (size_t)n;
}

static void puffer_set(puffer_t *p, const char *s) {
    p->len = 0;
    puffer_add(p, s, strlen(s));
}

EricRueckgabepufferHandle EricRueckgabepufferErzeugen(void) {
    puffer_t *p = calloc(1, sizeof(*p));
    if (p != NULL) puffer_set(p, "");
    return p;
}

const char *EricRueckgabepufferInhalt(EricRueckgabepufferHandle h) {
    return (h != NULL && h->data != NULL) ? h->data : "";
}

int EricRueckgabepufferLaenge(EricRueckgabepufferHandle h) {
    return h != NULL ? (int)h->len : 0;
}

/* ---- Error texts and log ---- */

static const char *fehlertext(int code) {
    for (int i = 0; i < ANZAHL(fehlertexte); i++)
        if (fehlertexte[i].code == code) return fehlertexte[i].text;
    return NULL;
}

static void zeitstempel(char *out, size_t n, const char *fmt) {
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(out, n, fmt, &tm);
}

/* Appends one line with a timestamp to <logdir>/eric.log (only while initialised). */
static void log_zeile(const char *fmt, ...) {
    if (st.logdir == NULL) return;
    puffer_t pfad = {0};
    puffer_printf(&pfad, "%s/eric.log", st.logdir);
    FILE *f = fopen(pfad.data, "a");
    free(pfad.data);
    if (f == NULL) return;
    char zeit[32];
    zeitstempel(zeit, sizeof(zeit), "%Y-%m-%d %H:%M:%S");
    fprintf(f, "%s ", zeit);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* Every public function returns its error codes through this: one log line per error. */
static int fehler(int rc) {
    if (rc != ERIC_OK) log_zeile("Fehler %d: %s", rc, fehlertext(rc));
    return rc;
}

int EricRueckgabepufferFreigeben(EricRueckgabepufferHandle h) {
    if (h == NULL) return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    free(h->data);
    free(h);
    return ERIC_OK;
}

int EricHoleFehlerText(int fehlerkode, EricRueckgabepufferHandle h) {
    if (h == NULL) return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    const char *text = fehlertext(fehlerkode);
    puffer_set(h, text ? text : "");
    return fehler(text ? ERIC_OK : ERIC_GLOBAL_FEHLERMELDUNG_NICHT_VORHANDEN);
}

/* ---- Initialisation ---- */

int EricInitialisiere(const char *pluginPfad, const char *logPfad) {
    (void)pluginPfad; /* the stand-in has no plug-ins */
    xmlInitParser();
    const char *dir = (logPfad != NULL && logPfad[0] != '\0') ? logPfad : ".";
    free(st.logdir);
    st.logdir = NULL;
    puffer_t pfad = {0};
    puffer_printf(&pfad, "%s/elster-server", dir);
    mkdir(dir, 0777);
    mkdir(pfad.data, 0777);
    struct stat s;
    int ok = stat(pfad.data, &s) == 0 && S_ISDIR(s.st_mode);
    free(pfad.data);
    if (!ok) return fehler(ERIC_GLOBAL_FEHLER_INITIALISIERUNG);
    st.logdir = strdup(dir);
    return ERIC_OK;
}

/* Closes all certificate handles, clears the callbacks and forgets the log path. */
int EricBeende(void) {
    for (int i = 0; i < MAX_ZERTIFIKATE; i++)
        free(st.zert[i].pfad);
    free(st.logdir);
    memset(&st, 0, sizeof(st));
    return ERIC_OK;
}

/* ---- Finanzamt table and Steuernummer ---- */

static int finanzamt_suchen(const char *nummer) {
    for (int i = 0; i < ANZAHL(finanzaemter); i++)
        if (strcmp(finanzaemter[i].nummer, nummer) == 0) return i;
    return -1;
}

/* FFFF0BBBUUUUP: 13 digits, fifth digit 0, FFFF a Finanzamt of the table. */
static int steuernummer_pruefen(const char *stnr) {
    if (strlen(stnr) != 13) return ERIC_GLOBAL_STEUERNUMMER_FALSCHE_LAENGE;
    if (strspn(stnr, "0123456789") != 13) return ERIC_GLOBAL_STEUERNUMMER_NICHT_NUMERISCH;
    if (stnr[4] != '0') return ERIC_GLOBAL_STEUERNUMMER_UNGUELTIG;
    char bufa[5] = {stnr[0], stnr[1], stnr[2], stnr[3], '\0'};
    return finanzamt_suchen(bufa) < 0 ? ERIC_GLOBAL_BUFANR_UNBEKANNT : ERIC_OK;
}

int EricPruefeSteuernummer(const char *steuernummer) {
    if (steuernummer == NULL) return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    return fehler(steuernummer_pruefen(steuernummer));
}

/* ---- XML output helpers ---- */

static xmlNodePtr dokument_neu(xmlDocPtr *doc, const char *wurzel) {
    *doc = xmlNewDoc(BAD_CAST "1.0");
    xmlNodePtr root = xmlNewNode(NULL, BAD_CAST wurzel);
    xmlDocSetRootElement(*doc, root);
    return root;
}

/* Adds a child element in the parent's namespace; text (may be NULL) is escaped. */
static xmlNodePtr kind_neu(xmlNodePtr parent, const char *name, const char *text) {
    return xmlNewTextChild(parent, parent->ns, BAD_CAST name, BAD_CAST text);
}

/* Adds element name, then under it one text child per following name/value pair; the list ends with NULL. */
static xmlNodePtr element_neu(xmlNodePtr parent, const char *name, ...) {
    xmlNodePtr e = kind_neu(parent, name, NULL);
    va_list ap;
    va_start(ap, name);
    for (const char *n; (n = va_arg(ap, const char *)) != NULL;)
        kind_neu(e, n, va_arg(ap, const char *));
    va_end(ap);
    return e;
}

/* Serialises doc as UTF-8 with XML declaration into h (replacing its content) and frees doc. */
static void dokument_ausgeben(xmlDocPtr doc, puffer_t *h) {
    xmlChar *mem = NULL;
    int size = 0;
    xmlDocDumpMemoryEnc(doc, &mem, &size, "UTF-8");
    h->len = 0;
    puffer_add(h, (const char *)mem, (size_t)size);
    xmlFree(mem);
    xmlFreeDoc(doc);
}

int EricHoleFinanzamtLandNummern(EricRueckgabepufferHandle h) {
    if (h == NULL) return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    xmlDocPtr doc;
    xmlNodePtr root = dokument_neu(&doc, "EricHoleFinanzamtLandNummern");
    for (int i = 0; i < ANZAHL(laender); i++)
        element_neu(root, "FinanzamtLand", "Landesnummer", laender[i].nummer, "Name", laender[i].name, NULL);
    dokument_ausgeben(doc, h);
    return ERIC_OK;
}

int EricHoleFinanzaemter(const char *landesnummer, EricRueckgabepufferHandle h) {
    if (h == NULL || landesnummer == NULL) return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    int bekannt = 0;
    for (int i = 0; i < ANZAHL(laender); i++)
        bekannt |= strcmp(laender[i].nummer, landesnummer) == 0;
    if (!bekannt) return fehler(ERIC_GLOBAL_LANDESNUMMER_UNBEKANNT);
    xmlDocPtr doc;
    xmlNodePtr root = dokument_neu(&doc, "EricHoleFinanzaemter");
    for (int i = 0; i < ANZAHL(finanzaemter); i++)
        if (strncmp(finanzaemter[i].nummer, landesnummer, 2) == 0)
            element_neu(root, "Finanzamt", "BuFaNummer", finanzaemter[i].nummer, "Name", finanzaemter[i].name, NULL);
    dokument_ausgeben(doc, h);
    return ERIC_OK;
}

int EricHoleFinanzamtsdaten(const char *bufaNr, EricRueckgabepufferHandle h) {
    if (h == NULL || bufaNr == NULL) return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    int i = finanzamt_suchen(bufaNr);
    if (i < 0) return fehler(ERIC_GLOBAL_BUFANR_UNBEKANNT);
    xmlDocPtr doc;
    element_neu(dokument_neu(&doc, "EricHoleFinanzamtsdaten"), "Finanzamtsdaten", "BuFaNummer", finanzaemter[i].nummer,
                "Name", finanzaemter[i].name, "Strasse", finanzaemter[i].strasse, "PLZ", finanzaemter[i].plz,
                "Ort", finanzaemter[i].ort, NULL);
    dokument_ausgeben(doc, h);
    return ERIC_OK;
}

/* ---- Certificates ---- */

int EricGetHandleToCertificate(int *hZertifikat, int *pinUnterstuetzung, const char *pfad) {
    if (hZertifikat == NULL || pfad == NULL) return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    struct stat s;
    FILE *f = fopen(pfad, "rb");
    int lesbar = f != NULL && fstat(fileno(f), &s) == 0 && S_ISREG(s.st_mode);
    if (f != NULL) fclose(f);
    if (!lesbar) return fehler(ERIC_CRYPT_E_PSE_PATH);
    for (int i = 0; i < MAX_ZERTIFIKATE; i++) {
        if (st.zert[i].id == 0) {
            st.zert[i].id = *hZertifikat = ++st.letzte_id;
            st.zert[i].pfad = strdup(pfad);
            if (pinUnterstuetzung != NULL) *pinUnterstuetzung = 0;
            return ERIC_OK;
        }
    }
    return fehler(ERIC_CRYPT_E_MAX_SESSION);
}

static int zertifikat_slot(int handle) {
    for (int i = 0; i < MAX_ZERTIFIKATE; i++)
        if (handle > 0 && st.zert[i].id == handle) return i;
    return -1;
}

int EricCloseHandleToCertificate(int hZertifikat) {
    int i = zertifikat_slot(hZertifikat);
    if (i < 0) return fehler(ERIC_CRYPT_E_INVALID_HANDLE);
    free(st.zert[i].pfad);
    st.zert[i].pfad = NULL;
    st.zert[i].id = 0;
    return ERIC_OK;
}

/* One-line RFC 2253 form of a name with UTF-8 kept unescaped; caller frees. */
static char *name_text(const X509_NAME *name) {
    BIO *bio = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(bio, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    char *data;
    long n = BIO_get_mem_data(bio, &data);
    char *text = strndup(data, (size_t)n);
    BIO_free(bio);
    return text;
}

/*
 * Opens the PKCS#12 file with the PIN. On success returns ERIC_OK and the
 * subject in *subjekt (caller frees), and, if zert is not NULL, the
 * certificate (caller frees with X509_free).
 */
static int p12_oeffnen(const char *pfad, const char *pin, char **subjekt, X509 **zert) {
    FILE *f = fopen(pfad, "rb");
    if (f == NULL) return ERIC_CRYPT_E_PSE_PATH;
    PKCS12 *p12 = d2i_PKCS12_fp(f, NULL);
    fclose(f);
    int rc = ERIC_OK;
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    if (p12 == NULL)
        rc = ERIC_CRYPT_E_P12_READ;
    else if (PKCS12_mac_present(p12) && !PKCS12_verify_mac(p12, pin, pin ? -1 : 0))
        rc = ERIC_CRYPT_E_PIN_WRONG;
    else if (!PKCS12_parse(p12, pin, &key, &cert, NULL) || cert == NULL)
        rc = ERIC_CRYPT_E_P12_READ;
    if (rc == ERIC_OK) {
        *subjekt = name_text(X509_get_subject_name(cert));
        if (zert != NULL) {
            *zert = cert;
            cert = NULL;
        }
    }
    X509_free(cert);
    EVP_PKEY_free(key);
    PKCS12_free(p12);
    ERR_clear_error();
    return rc;
}

static void zeit_text(const ASN1_TIME *t, char *out, size_t n) {
    struct tm tm;
    memset(&tm, 0, sizeof(tm));
    ASN1_TIME_to_tm(t, &tm);
    strftime(out, n, "%Y-%m-%d %H:%M:%S", &tm);
}

int EricHoleZertifikatEigenschaften(int hZertifikat, const char *pin, EricRueckgabepufferHandle h) {
    if (h == NULL) return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    int i = zertifikat_slot(hZertifikat);
    if (i < 0) return fehler(ERIC_CRYPT_E_INVALID_HANDLE);
    char *subjekt = NULL;
    X509 *cert = NULL;
    int rc = p12_oeffnen(st.zert[i].pfad, pin, &subjekt, &cert);
    if (rc != ERIC_OK) return fehler(rc);

    char *issuer = name_text(X509_get_issuer_name(cert));
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
    char *serial = BN_bn2hex(bn);
    char von[32], bis[32];
    zeit_text(X509_get0_notBefore(cert), von, sizeof(von));
    zeit_text(X509_get0_notAfter(cert), bis, sizeof(bis));
    xmlDocPtr doc;
    element_neu(dokument_neu(&doc, "EricHoleZertifikatEigenschaften"), "Signaturzertifikateigenschaften",
                "Subject", subjekt, "Issuer", issuer, "Seriennummer", serial,
                "GueltigVon", von, "GueltigBis", bis, NULL);
    dokument_ausgeben(doc, h);
    OPENSSL_free(serial);
    BN_free(bn);
    free(issuer);
    free(subjekt);
    X509_free(cert);
    return ERIC_OK;
}

/* ---- Progress callbacks ---- */

int EricRegistriereGlobalenFortschrittCallback(EricFortschrittCallback cb, void *userData) {
    st.global_cb = cb;
    st.global_daten = cb ? userData : NULL;
    return ERIC_OK;
}

int EricRegistriereFortschrittCallback(EricFortschrittCallback cb, void *userData) {
    st.cb = cb;
    st.daten = cb ? userData : NULL;
    return ERIC_OK;
}

/* ---- EricBearbeiteVorgang: reading the data set ---- */

typedef struct {
    int schritt, schritte; /* number of the current step, steps of this call */
    int id, pos, max;      /* current step id and its progress */
    xmlDocPtr doc;
    xmlNodePtr *bloecke; /* the Nutzdatenblock elements */
    int anzahl;
    char *verfahren, *datenart, *vorgang;
    puffer_t tickets; /* the Nutzdatentickets, comma-separated */
    char *subjekt;    /* certificate subject, "" without krypto */
    char ticket[32];  /* TransferTicket once sent */
    xmlDocPtr erfolg; /* the Erfolg answer, written to rueckgabe if all steps succeed */
} vorgang_t;

static void fortschritt(vorgang_t *v, int pos) {
    v->pos = pos;
    if (st.cb != NULL) st.cb(v->id, pos, v->max, st.daten);
}

/* Reports the step to the global callback and starts its progress at 0. */
static void schritt_beginn(vorgang_t *v, int id, int max) {
    v->id = id;
    v->max = max > 0 ? max : 1;
    if (st.global_cb != NULL) st.global_cb(id, ++v->schritt, v->schritte, st.global_daten);
    fortschritt(v, 0);
}

/* Ends the step's progress with pos == max, also when the step failed. */
static int schritt_ende(vorgang_t *v, int rc) {
    if (v->pos != v->max) fortschritt(v, v->max);
    return rc;
}

static int ist(xmlNodePtr n, const char *name) {
    return n != NULL && n->type == XML_ELEMENT_NODE && strcmp((const char *)n->name, name) == 0;
}

static xmlNodePtr kind(xmlNodePtr parent, const char *name) {
    for (xmlNodePtr c = parent ? parent->children : NULL; c != NULL; c = c->next)
        if (ist(c, name)) return c;
    return NULL;
}

static xmlNodePtr nachfahre(xmlNodePtr n, const char *name) {
    for (xmlNodePtr c = n ? n->children : NULL; c != NULL; c = c->next) {
        xmlNodePtr r = ist(c, name) ? c : nachfahre(c, name);
        if (r != NULL) return r;
    }
    return NULL;
}

static int ist_blatt(xmlNodePtr n) {
    for (xmlNodePtr c = n->children; c != NULL; c = c->next)
        if (c->type == XML_ELEMENT_NODE) return 0;
    return 1;
}

/* Text content of n without surrounding whitespace, "" for NULL; caller frees. */
static char *text(xmlNodePtr n) {
    xmlChar *inhalt = n ? xmlNodeGetContent(n) : NULL;
    const char *s = inhalt ? (const char *)inhalt : "";
    s += strspn(s, " \t\r\n");
    size_t len = strlen(s);
    while (len > 0 && strchr(" \t\r\n", s[len - 1]) != NULL)
        len--;
    char *r = strndup(s, len);
    xmlFree(inhalt);
    return r;
}

static char *nutzdatenticket(xmlNodePtr block) {
    return text(kind(kind(block, "NutzdatenHeader"), "NutzdatenTicket"));
}

/* Keeps the first parser error (level error or fatal) as German text. */
static void xml_fehler(void *ctx, xmlErrorPtr e) {
    puffer_t *meldung = ctx;
    if (meldung->len > 0 || e == NULL || e->level < XML_ERR_ERROR) return;
    const char *msg = e->message ? e->message : "";
    int len = (int)strlen(msg);
    while (len > 0 && (msg[len - 1] == '\n' || msg[len - 1] == ' '))
        len--;
    puffer_printf(meldung, "XML nicht wohlgeformt: Zeile %d, Spalte %d: %.*s", e->line, e->int2, len, msg);
}

/* Parses daten as UTF-8 and checks the DatenArt against datenartVersion. */
static int einlesen(vorgang_t *v, const char *daten, const char *datenartVersion, puffer_t *rueckgabe) {
    schritt_beginn(v, ID_EINLESEN, 1);
    puffer_t meldung = {0};
    xmlSetStructuredErrorFunc(&meldung, xml_fehler);
    v->doc = xmlReadMemory(daten, (int)strlen(daten), "daten.xml", "UTF-8", XML_PARSE_NONET | XML_PARSE_IGNORE_ENC);
    xmlSetStructuredErrorFunc(NULL, NULL);
    if (v->doc == NULL || meldung.len > 0) {
        puffer_set(rueckgabe, meldung.len > 0 ? meldung.data : "XML nicht wohlgeformt.");
        free(meldung.data);
        return schritt_ende(v, ERIC_IO_PARSE_FEHLER);
    }
    xmlNodePtr root = xmlDocGetRootElement(v->doc);
    if (!ist(root, "Elster")) root = NULL;
    xmlNodePtr header = kind(root, "TransferHeader");
    v->verfahren = text(kind(header, "Verfahren"));
    v->datenart = text(kind(header, "DatenArt"));
    v->vorgang = text(kind(header, "Vorgang"));
    xmlNodePtr datenteil = kind(root, "DatenTeil");
    for (xmlNodePtr c = datenteil ? datenteil->children : NULL; c != NULL; c = c->next) {
        if (ist(c, "Nutzdatenblock")) {
            v->bloecke = realloc(v->bloecke, sizeof(xmlNodePtr) * (size_t)(v->anzahl + 1));
            v->bloecke[v->anzahl++] = c;
        }
    }
    size_t n = strcspn(datenartVersion, "_");
    int passt = strlen(v->datenart) == n && strncmp(v->datenart, datenartVersion, n) == 0;
    return schritt_ende(v, passt ? ERIC_OK : ERIC_GLOBAL_DATENARTVERSION_XML_INKONSISTENT);
}

/* Prepares sending: collects the Nutzdatentickets for the server's index. */
static void vorbereiten(vorgang_t *v) {
    schritt_beginn(v, ID_VORBEREITEN, v->anzahl);
    for (int i = 0; i < v->anzahl; i++) {
        char *t = nutzdatenticket(v->bloecke[i]);
        puffer_printf(&v->tickets, "%s%s", i > 0 ? "," : "", t);
        free(t);
        fortschritt(v, i + 1);
    }
    schritt_ende(v, ERIC_OK);
}

/* ---- Rule check ---- */

/* Path of local names from the root, e.g. /Elster/DatenTeil/Nutzdatenblock/... */
static void pfad_von(xmlNodePtr n, puffer_t *p) {
    if (n->parent != NULL && n->parent->type == XML_ELEMENT_NODE) pfad_von(n->parent, p);
    puffer_printf(p, "/%s", (const char *)n->name);
}

/* Checks the leaf elements below n; adds a FehlerRegelpruefung per error and returns their number. */
static int regeln_pruefen(xmlNodePtr n, const char *ticket, xmlNodePtr liste) {
    int anzahl = 0;
    for (xmlNodePtr c = n->children; c != NULL; c = c->next) {
        if (c->type != XML_ELEMENT_NODE) continue;
        if (!ist_blatt(c)) {
            anzahl += regeln_pruefen(c, ticket, liste);
            continue;
        }
        char *wert = text(c);
        puffer_t meldung = {0}, pfad = {0};
        int rc;
        if (wert[0] == '\0')
            puffer_printf(&meldung, "Das Feld %s ist leer.", (const char *)c->name);
        else if ((ist(c, "Steuernummer") || ist(c, "StNr")) && (rc = steuernummer_pruefen(wert)) != ERIC_OK)
            puffer_printf(&meldung, "Die Steuernummer '%s' ist ungültig: %s", wert, fehlertext(rc));
        if (meldung.len > 0) {
            pfad_von(c, &pfad);
            element_neu(liste, "FehlerRegelpruefung", "Nutzdatenticket", ticket, "Feldidentifikator", pfad.data,
                        "Text", meldung.data, NULL);
            anzahl++;
        }
        free(pfad.data);
        free(meldung.data);
        free(wert);
    }
    return anzahl;
}

/* Writes the rule errors into rueckgabe; keeps the Erfolg list of Nutzdatentickets in v->erfolg. */
static int validieren(vorgang_t *v, puffer_t *rueckgabe) {
    schritt_beginn(v, ID_VALIDIEREN, v->anzahl);
    xmlDocPtr fehler_doc;
    xmlNodePtr liste = dokument_neu(&fehler_doc, "EricBearbeiteVorgang");
    xmlNodePtr erfolg = kind_neu(dokument_neu(&v->erfolg, "EricBearbeiteVorgang"), "Erfolg", NULL);
    int anzahl = 0;
    for (int i = 0; i < v->anzahl; i++) {
        char *ticket = nutzdatenticket(v->bloecke[i]);
        anzahl += regeln_pruefen(v->bloecke[i], ticket, liste);
        kind_neu(erfolg, "Nutzdatenticket", ticket);
        free(ticket);
        fortschritt(v, i + 1);
    }
    if (anzahl > 0)
        dokument_ausgeben(fehler_doc, rueckgabe);
    else
        xmlFreeDoc(fehler_doc);
    return schritt_ende(v, anzahl > 0 ? ERIC_GLOBAL_PRUEF_FEHLER : ERIC_OK);
}

/* ---- The server ---- */

static void rc_neu(xmlNodePtr parent, int code, const char *rc_text) {
    char code_text[16];
    snprintf(code_text, sizeof(code_text), "%d", code);
    element_neu(kind_neu(parent, "RC", NULL), "Rueckgabe", "Code", code_text, "Text", rc_text, NULL);
}

/* The server's answer: Elster root and TransferHeader (ticket only if datum); returns the DatenTeil. */
static xmlNodePtr antwort_neu(vorgang_t *v, xmlDocPtr *doc, const char *datum, int code, const char *rc_text) {
    xmlNodePtr root = dokument_neu(doc, "Elster");
    xmlSetNs(root, xmlNewNs(root, BAD_CAST ELSTER_NS, NULL));
    xmlNodePtr th = element_neu(root, "TransferHeader", "Verfahren", v->verfahren, "DatenArt", v->datenart,
                                "Vorgang", v->vorgang, NULL);
    xmlNewProp(th, BAD_CAST "version", BAD_CAST "11");
    if (datum != NULL) {
        kind_neu(th, "TransferTicket", v->ticket);
        kind_neu(th, "EingangsDatum", datum);
    }
    rc_neu(th, code, rc_text);
    return kind_neu(root, "DatenTeil", NULL);
}

static xmlNodePtr antwort_block(xmlNodePtr datenteil, xmlNodePtr block, int code, const char *rc_text) {
    char *ticket = nutzdatenticket(block);
    xmlNodePtr nb = kind_neu(datenteil, "Nutzdatenblock", NULL);
    xmlNodePtr nh = kind_neu(nb, "NutzdatenHeader", NULL);
    xmlNewProp(nh, BAD_CAST "version", BAD_CAST "11");
    kind_neu(nh, "NutzdatenTicket", ticket);
    rc_neu(nh, code, rc_text);
    free(ticket);
    return nb;
}

/* Returns the Empfaenger of a block (caller frees) if it is not a Finanzamt of the table, else NULL. */
static char *empfaenger_unbekannt(xmlNodePtr block) {
    xmlNodePtr empfaenger = kind(kind(block, "NutzdatenHeader"), "Empfaenger");
    char *emp = text(empfaenger);
    if (empfaenger != NULL && finanzamt_suchen(emp) < 0) return emp;
    free(emp);
    return NULL;
}

/*
 * Keeps the data set: elster-server/<ticket>.xml and one line in
 * elster-server/eingang.txt. The index stays locked while it is read and
 * extended, so the running number, and with it the ticket, is unique across
 * processes. Sets v->ticket, *nummer, datum and the previous index in *index.
 */
static int ablegen(vorgang_t *v, const char *daten, int *nummer, char datum[16], puffer_t *index) {
    puffer_t pfad = {0};
    puffer_printf(&pfad, "%s/elster-server/eingang.txt", st.logdir);
    FILE *f = fopen(pfad.data, "a+");
    if (f == NULL) {
        free(pfad.data);
        return ERIC_IO_FEHLER;
    }
    flock(fileno(f), LOCK_EX);
    rewind(f);
    char block[4096];
    size_t n;
    while ((n = fread(block, 1, sizeof(block), f)) > 0)
        puffer_add(index, block, n);
    *nummer = 1;
    for (size_t i = 0; i < index->len; i++)
        *nummer += index->data[i] == '\n';

    zeitstempel(datum, 16, "%Y%m%d%H%M%S");
    snprintf(v->ticket, sizeof(v->ticket), "ET%s%04d", datum, *nummer % 10000);
    pfad.len = 0;
    puffer_printf(&pfad, "%s/elster-server/%s.xml", st.logdir, v->ticket);
    FILE *x = fopen(pfad.data, "w");
    int rc = (x != NULL && fputs(daten, x) != EOF) ? ERIC_OK : ERIC_IO_FEHLER;
    if (x != NULL && fclose(x) != 0) rc = ERIC_IO_FEHLER;
    if (rc == ERIC_OK)
        fprintf(f, "%s\t%s\t%s\t%s\t%s\n", v->ticket, datum, v->datenart, v->subjekt,
                v->tickets.data ? v->tickets.data : "");
    if (fclose(f) != 0) /* also releases the lock */
        rc = ERIC_IO_FEHLER;
    free(pfad.data);
    if (rc != ERIC_OK) v->ticket[0] = '\0';
    return rc;
}

/* Adds Nutzdaten/Protokoll: the kept data sets of this subject with that DatenArt, in receipt order. */
static void protokoll(xmlNodePtr block, const char *index, const char *subjekt, const char *datenart) {
    xmlNodePtr p = kind_neu(kind_neu(block, "Nutzdaten", NULL), "Protokoll", NULL);
    kind_neu(p, "DatenArt", datenart);
    char *kopie = strdup(index ? index : ""), *rest = kopie, *zeile, *t;
    while ((zeile = strsep(&rest, "\n")) != NULL) {
        char *ticket = strsep(&zeile, "\t"), *datum = strsep(&zeile, "\t");
        char *art = strsep(&zeile, "\t"), *subj = strsep(&zeile, "\t"), *tickets = zeile;
        if (tickets == NULL || strcmp(art, datenart) != 0 || strcmp(subj, subjekt) != 0) continue;
        xmlNodePtr e = element_neu(p, "Eingang", "TransferTicket", ticket, "EingangsDatum", datum, NULL);
        while ((t = strsep(&tickets, ",")) != NULL)
            if (t[0] != '\0') kind_neu(e, "NutzdatenTicket", t);
    }
    free(kopie);
}

/* send-Auth needs krypto; krypto, if given, must open with its PIN. Sets v->subjekt. */
static int zertifikat_pruefen(vorgang_t *v, const eric_verschluesselungs_parameter_t *krypto) {
    if (krypto == NULL) {
        v->subjekt = strdup("");
        return strcmp(v->vorgang, "send-Auth") == 0 ? ERIC_GLOBAL_VERSCHLUESSELUNGS_PARAMETER_NICHT_ANGEGEBEN
                                                    : ERIC_OK;
    }
    int i = zertifikat_slot(krypto->zertifikatHandle);
    if (i < 0) return ERIC_CRYPT_E_INVALID_HANDLE;
    return p12_oeffnen(st.zert[i].pfad, krypto->pin, &v->subjekt, NULL);
}

/*
 * The server's part: checks the certificate and the Empfaenger, keeps the data
 * set and answers; a Datenabholung gets the protocol of the kept data sets.
 */
static int senden(vorgang_t *v, const char *daten, const eric_verschluesselungs_parameter_t *krypto,
                  int *transferHandle, puffer_t *serverantwort) {
    schritt_beginn(v, ID_SENDEN, v->anzahl + 1);
    int rc = zertifikat_pruefen(v, krypto), nummer = 0;
    for (int i = 0; rc == ERIC_OK && i < v->anzahl; i++) {
        char *emp = empfaenger_unbekannt(v->bloecke[i]);
        if (emp != NULL) rc = ERIC_TRANSFER_ERR_XML_NHEADER;
        free(emp);
        fortschritt(v, i + 1);
    }
    char datum[16];
    puffer_t index = {0};
    if (rc == ERIC_OK) rc = ablegen(v, daten, &nummer, datum, &index);
    if (rc == ERIC_OK && transferHandle != NULL) *transferHandle = nummer;
    if (rc == ERIC_OK || rc == ERIC_TRANSFER_ERR_XML_NHEADER) {
        int ok = rc == ERIC_OK;
        xmlDocPtr doc;
        xmlNodePtr dt = antwort_neu(v, &doc, ok ? datum : NULL, rc,
                                    ok ? "Daten wurden erfolgreich angenommen." : "Daten wurden nicht angenommen.");
        for (int i = 0; i < v->anzahl; i++) {
            char *emp = empfaenger_unbekannt(v->bloecke[i]);
            puffer_t t = {0};
            if (emp != NULL) puffer_printf(&t, "Der Empfänger '%s' ist kein bekanntes Finanzamt.", emp);
            xmlNodePtr nb = antwort_block(dt, v->bloecke[i], emp ? rc : 0, emp ? t.data : "OK");
            xmlNodePtr abholung = nachfahre(kind(v->bloecke[i], "Nutzdaten"), "Abholung");
            if (ok && abholung != NULL && strcmp(v->datenart, "Datenabholung") == 0) {
                char *art = text(kind(abholung, "DatenArt"));
                protokoll(nb, index.data, v->subjekt, art);
                free(art);
            }
            free(t.data);
            free(emp);
        }
        dokument_ausgeben(doc, serverantwort);
    }
    free(index.data);
    return schritt_ende(v, rc);
}

/* ---- Printing: a plain one-page PDF ---- */

/* Appends a UTF-8 string as Latin-1 PDF string content with ( ) \ escaped. */
static void pdf_text(puffer_t *p, const char *s) {
    const unsigned char *u = (const unsigned char *)s;
    while (*u) {
        unsigned int cp = *u;
        int n = 1;
        if (cp >= 0x80 && (cp & 0xE0) == 0xC0 && (u[1] & 0xC0) == 0x80) {
            cp = ((cp & 0x1Fu) << 6) | (u[1] & 0x3Fu);
            n = 2;
        } else if (cp >= 0x80) {
            cp = '?'; /* beyond Latin-1 */
            while ((u[n] & 0xC0) == 0x80)
                n++;
        }
        if (cp < 0x20)
            cp = ' ';
        else if (cp >= 0x7F && cp < 0xA0)
            cp = '?';
        if (cp == '(' || cp == ')' || cp == '\\') puffer_add(p, "\\", 1);
        char c = (char)cp;
        puffer_add(p, &c, 1);
        u += n;
    }
}

/* Collects "Name: Wert" for every leaf element below a Nutzdaten element, '\0'-separated. */
static void zeilen_sammeln(xmlNodePtr n, int in_nutzdaten, puffer_t *zeilen, int *anzahl) {
    for (xmlNodePtr c = n->children; c != NULL; c = c->next) {
        if (c->type != XML_ELEMENT_NODE) continue;
        if (in_nutzdaten && ist_blatt(c)) {
            char *wert = text(c);
            puffer_printf(zeilen, "%s: %s", (const char *)c->name, wert);
            puffer_add(zeilen, "", 1);
            (*anzahl)++;
            free(wert);
        } else {
            zeilen_sammeln(c, in_nutzdaten || ist(c, "Nutzdaten"), zeilen, anzahl);
        }
    }
}

static int drucken(vorgang_t *v, const eric_druck_parameter_t *druck) {
    puffer_t zeilen = {0}, inhalt = {0}, pdf = {0};
    int anzahl = 1, y = 770;
    puffer_printf(&zeilen, "DatenArt: %s", v->datenart);
    puffer_add(&zeilen, "", 1);
    if (v->ticket[0] != '\0') {
        puffer_printf(&zeilen, "TransferTicket: %s", v->ticket);
        puffer_add(&zeilen, "", 1);
        anzahl++;
    }
    zeilen_sammeln((xmlNodePtr)v->doc, 0, &zeilen, &anzahl);
    schritt_beginn(v, ID_DRUCKEN, anzahl);

    /* Content stream: heading, the lines that fit above the foot, the foot text. */
    puffer_printf(&inhalt, "BT /F1 16 Tf 50 800 Td (%s) Tj ET\n", druck->vorschau == 1 ? "Entwurf" : "Ausdruck");
    for (size_t pos = 0; pos < zeilen.len; pos += strlen(zeilen.data + pos) + 1, y -= 14) {
        if (y >= 60) {
            puffer_printf(&inhalt, "BT /F1 10 Tf 50 %d Td (", y);
            pdf_text(&inhalt, zeilen.data + pos);
            puffer_printf(&inhalt, ") Tj ET\n");
        }
        fortschritt(v, v->pos + 1);
    }
    if (druck->fussText != NULL) {
        puffer_printf(&inhalt, "BT /F1 8 Tf 50 30 Td (");
        pdf_text(&inhalt, druck->fussText);
        puffer_printf(&inhalt, ") Tj ET\n");
    }

    /* The file: five objects, the cross-reference table with their offsets, the trailer. */
    static const char *objekte[] = {
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
        "/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    };
    long offsets[5];
    puffer_printf(&pdf, "%%PDF-1.4\n");
    for (int i = 0; i < 4; i++) {
        offsets[i] = (long)pdf.len;
        puffer_printf(&pdf, "%d 0 obj\n%s\nendobj\n", i + 1, objekte[i]);
    }
    offsets[4] = (long)pdf.len;
    puffer_printf(&pdf, "5 0 obj\n<< /Length %lu >>\nstream\n", (unsigned long)inhalt.len);
    puffer_add(&pdf, inhalt.data, inhalt.len);
    puffer_printf(&pdf, "endstream\nendobj\n");
    long xref = (long)pdf.len;
    puffer_printf(&pdf, "xref\n0 6\n0000000000 65535 f \n");
    for (int i = 0; i < 5; i++)
        puffer_printf(&pdf, "%010ld 00000 n \n", offsets[i]);
    puffer_printf(&pdf, "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", xref);

    FILE *f = druck->pdfName ? fopen(druck->pdfName, "wb") : NULL;
    int rc = (f != NULL && fwrite(pdf.data, 1, pdf.len, f) == pdf.len) ? ERIC_OK : ERIC_PRINT_UNGUELTIGER_DATEI_PFAD;
    if (f != NULL && fclose(f) != 0) rc = ERIC_PRINT_UNGUELTIGER_DATEI_PFAD;
    free(pdf.data);
    free(inhalt.data);
    free(zeilen.data);
    return schritt_ende(v, rc);
}

/* ---- EricBearbeiteVorgang ---- */

/* Steps: einlesen, vorbereiten (sending), validieren (always), senden, drucken. */
int EricBearbeiteVorgang(const char *daten, const char *datenartVersion, int flags,
                         const eric_druck_parameter_t *druck, const eric_verschluesselungs_parameter_t *krypto,
                         int *transferHandle, EricRueckgabepufferHandle rueckgabe,
                         EricRueckgabepufferHandle serverantwort) {
    int sende = (flags & ERIC_SENDE) != 0, drucke = (flags & ERIC_DRUCKE) != 0;
    vorgang_t v;
    memset(&v, 0, sizeof(v));
    v.schritte = 2 + (sende ? 2 : 0) + (drucke ? 1 : 0);

    int rc = ERIC_OK;
    if (daten == NULL || datenartVersion == NULL || rueckgabe == NULL || (sende && serverantwort == NULL)
        || (drucke && druck == NULL))
        rc = ERIC_GLOBAL_UNGUELTIGER_PARAMETER;
    else if (st.logdir == NULL)
        rc = ERIC_GLOBAL_NICHT_INITIALISIERT;
    if (rueckgabe != NULL) puffer_set(rueckgabe, "");
    if (serverantwort != NULL) puffer_set(serverantwort, "");

    if (rc == ERIC_OK) rc = einlesen(&v, daten, datenartVersion, rueckgabe);
    if (rc == ERIC_OK && sende) vorbereiten(&v);
    if (rc == ERIC_OK) rc = validieren(&v, rueckgabe);
    if (rc == ERIC_OK && sende) rc = senden(&v, daten, krypto, transferHandle, serverantwort);
    if (rc == ERIC_OK && drucke) rc = drucken(&v, druck);

    if (rc == ERIC_OK)
        dokument_ausgeben(v.erfolg, rueckgabe);
    else
        xmlFreeDoc(v.erfolg);
    log_zeile("EricBearbeiteVorgang datenartVersion=%s flags=%d rc=%d",
              datenartVersion ? datenartVersion : "(null)", flags, rc);
    xmlFreeDoc(v.doc);
    free(v.bloecke);
    free(v.verfahren);
    free(v.datenart);
    free(v.vorgang);
    free(v.subjekt);
    free(v.tickets.data);
    return fehler(rc);
}
