/*
 * ericapi.c - a stand-in for the ERiC library and the ELSTER server, built
 * for this project's tests and demo. It is not the real library.
 *
 * It offers only the functions the Java wrapper calls (see EricapiLibrary.java):
 * a small static Finanzamt table, a Steuernummer check without check digits,
 * PKCS#12 certificate handles, a rule check, a "server" that keeps received
 * data sets in <logPfad>/elster-server/ and a plain one-page PDF printer.
 *
 * Build: make (needs libxml2 and OpenSSL 3 libcrypto).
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

/* Step ids reported to the global progress callback. */
#define ID_EINLESEN 10
#define ID_VORBEREITEN 20
#define ID_VALIDIEREN 30
#define ID_SENDEN 40
#define ID_DRUCKEN 50

#define MAX_ZERTIFIKATE 16
#define ELSTER_NS "http://www.elster.de/elsterxml/schema/v11"

/* ---- Public types (must match the JNA interface) ---- */

typedef void (*EricFortschrittCallback)(int id, int pos, int max, void *userData);

typedef struct {
    int version;
    int zertifikatHandle;
    const char *pin;
    const char *abrufCode;
} eric_verschluesselungs_parameter_t;

typedef struct {
    int version;
    int vorschau;
    int ersteSeite;
    int duplexDruck;
    const char *pdfName;
    const char *fussText;
} eric_druck_parameter_t;

/* A growable, always 0-terminated char buffer; also used internally. */
struct EricRueckgabepuffer {
    char *data;
    size_t len;
    size_t cap;
};
typedef struct EricRueckgabepuffer *EricRueckgabepufferHandle;
typedef struct EricRueckgabepuffer puffer_t;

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
    {ERIC_GLOBAL_FEHLER_INITIALISIERUNG, "Die Initialisierung ist fehlgeschlagen: Das Protokollverzeichnis kann nicht angelegt werden."},
    {ERIC_GLOBAL_VERSCHLUESSELUNGS_PARAMETER_NICHT_ANGEGEBEN, "Für diesen Vorgang müssen Verschlüsselungsparameter angegeben werden."},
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
    const char *nummer;
    const char *name;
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

#define ANZAHL(a) ((int)(sizeof(a) / sizeof((a)[0])))

/* ---- Global state, reset by EricBeende ---- */

static struct {
    char *logdir; /* NULL while not initialised */
    EricFortschrittCallback global_cb;
    void *global_daten;
    EricFortschrittCallback cb;
    void *daten;
    struct {
        int id; /* 0: slot free */
        char *pfad;
    } zert[MAX_ZERTIFIKATE];
    int letzte_id;
} st;

/* ---- Buffers ---- */

static void puffer_add(puffer_t *p, const char *s, size_t n)
{
    if (p->len + n + 1 > p->cap) {
        size_t cap = p->cap ? p->cap : 256;
        while (cap < p->len + n + 1)
            cap *= 2;
        p->data = realloc(p->data, cap);
        if (p->data == NULL)
            abort();
        p->cap = cap;
    }
    memcpy(p->data + p->len, s, n);
    p->len += n;
    p->data[p->len] = '\0';
}

static void puffer_printf(puffer_t *p, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *tmp = malloc((size_t)n + 1);
    if (tmp == NULL)
        abort();
    va_start(ap, fmt);
    vsnprintf(tmp, (size_t)n + 1, fmt, ap);
    va_end(ap);
    puffer_add(p, tmp, (size_t)n);
    free(tmp);
}

static void puffer_set(puffer_t *p, const char *s)
{
    p->len = 0;
    puffer_add(p, s, strlen(s));
}

EricRueckgabepufferHandle EricRueckgabepufferErzeugen(void)
{
    puffer_t *p = calloc(1, sizeof(*p));
    if (p != NULL)
        puffer_set(p, "");
    return p;
}

const char *EricRueckgabepufferInhalt(EricRueckgabepufferHandle h)
{
    return (h != NULL && h->data != NULL) ? h->data : "";
}

int EricRueckgabepufferLaenge(EricRueckgabepufferHandle h)
{
    return h != NULL ? (int)h->len : 0;
}

/* ---- Error texts and log ---- */

static const char *fehlertext(int code)
{
    for (int i = 0; i < ANZAHL(fehlertexte); i++)
        if (fehlertexte[i].code == code)
            return fehlertexte[i].text;
    return NULL;
}

static void zeitstempel(char *out, size_t n, const char *fmt)
{
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(out, n, fmt, &tm);
}

/* Appends one line with a timestamp to <logdir>/eric.log (only while initialised). */
static void log_zeile(const char *fmt, ...)
{
    if (st.logdir == NULL)
        return;
    puffer_t pfad = {0};
    puffer_printf(&pfad, "%s/eric.log", st.logdir);
    FILE *f = fopen(pfad.data, "a");
    free(pfad.data);
    if (f == NULL)
        return;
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

/* Every public function returns through this, so each error gets a log line. */
static int fehler(int rc)
{
    if (rc != ERIC_OK) {
        const char *text = fehlertext(rc);
        log_zeile("Fehler %d: %s", rc, text ? text : "(kein Text)");
    }
    return rc;
}

int EricRueckgabepufferFreigeben(EricRueckgabepufferHandle h)
{
    if (h == NULL)
        return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    free(h->data);
    free(h);
    return ERIC_OK;
}

int EricHoleFehlerText(int fehlerkode, EricRueckgabepufferHandle h)
{
    if (h == NULL)
        return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    const char *text = fehlertext(fehlerkode);
    puffer_set(h, text ? text : "");
    return fehler(text ? ERIC_OK : ERIC_GLOBAL_FEHLERMELDUNG_NICHT_VORHANDEN);
}

/* ---- Initialisation ---- */

static void zertifikate_schliessen(void)
{
    for (int i = 0; i < MAX_ZERTIFIKATE; i++) {
        free(st.zert[i].pfad);
        st.zert[i].pfad = NULL;
        st.zert[i].id = 0;
    }
    st.letzte_id = 0;
}

int EricInitialisiere(const char *pluginPfad, const char *logPfad)
{
    (void)pluginPfad; /* the stand-in has no plug-ins */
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
    if (!ok)
        return fehler(ERIC_GLOBAL_FEHLER_INITIALISIERUNG);
    st.logdir = strdup(dir);
    return ERIC_OK;
}

int EricBeende(void)
{
    zertifikate_schliessen();
    free(st.logdir);
    memset(&st, 0, sizeof(st));
    return ERIC_OK;
}

/* ---- Finanzamt table and Steuernummer ---- */

static int finanzamt_suchen(const char *nummer)
{
    for (int i = 0; i < ANZAHL(finanzaemter); i++)
        if (strcmp(finanzaemter[i].nummer, nummer) == 0)
            return i;
    return -1;
}

/* FFFF0BBBUUUUP: 13 digits, fifth digit 0, FFFF a Finanzamt of the table. */
static int steuernummer_pruefen(const char *stnr)
{
    if (strlen(stnr) != 13)
        return ERIC_GLOBAL_STEUERNUMMER_FALSCHE_LAENGE;
    for (int i = 0; i < 13; i++)
        if (stnr[i] < '0' || stnr[i] > '9')
            return ERIC_GLOBAL_STEUERNUMMER_NICHT_NUMERISCH;
    if (stnr[4] != '0')
        return ERIC_GLOBAL_STEUERNUMMER_UNGUELTIG;
    char bufa[5];
    memcpy(bufa, stnr, 4);
    bufa[4] = '\0';
    if (finanzamt_suchen(bufa) < 0)
        return ERIC_GLOBAL_BUFANR_UNBEKANNT;
    return ERIC_OK;
}

int EricPruefeSteuernummer(const char *steuernummer)
{
    if (steuernummer == NULL)
        return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    return fehler(steuernummer_pruefen(steuernummer));
}

/* ---- XML output helpers ---- */

static xmlNodePtr dokument_neu(xmlDocPtr *doc, const char *wurzel)
{
    *doc = xmlNewDoc(BAD_CAST "1.0");
    xmlNodePtr root = xmlNewNode(NULL, BAD_CAST wurzel);
    xmlDocSetRootElement(*doc, root);
    return root;
}

/* Adds a child element in the parent's namespace; text (may be NULL) is escaped. */
static xmlNodePtr kind_neu(xmlNodePtr parent, const char *name, const char *text)
{
    return xmlNewTextChild(parent, parent->ns, BAD_CAST name, BAD_CAST text);
}

/* Serialises doc as UTF-8 with XML declaration into h and frees doc. */
static void dokument_ausgeben(xmlDocPtr doc, puffer_t *h)
{
    xmlChar *mem = NULL;
    int size = 0;
    xmlDocDumpMemoryEnc(doc, &mem, &size, "UTF-8");
    h->len = 0;
    puffer_add(h, (const char *)mem, (size_t)size);
    xmlFree(mem);
    xmlFreeDoc(doc);
}

int EricHoleFinanzamtLandNummern(EricRueckgabepufferHandle h)
{
    if (h == NULL)
        return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    xmlDocPtr doc;
    xmlNodePtr root = dokument_neu(&doc, "EricHoleFinanzamtLandNummern");
    for (int i = 0; i < ANZAHL(laender); i++) {
        xmlNodePtr land = kind_neu(root, "FinanzamtLand", NULL);
        kind_neu(land, "Landesnummer", laender[i].nummer);
        kind_neu(land, "Name", laender[i].name);
    }
    dokument_ausgeben(doc, h);
    return ERIC_OK;
}

int EricHoleFinanzaemter(const char *landesnummer, EricRueckgabepufferHandle h)
{
    if (h == NULL || landesnummer == NULL)
        return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    int bekannt = 0;
    for (int i = 0; i < ANZAHL(laender); i++)
        bekannt |= strcmp(laender[i].nummer, landesnummer) == 0;
    if (!bekannt)
        return fehler(ERIC_GLOBAL_LANDESNUMMER_UNBEKANNT);
    xmlDocPtr doc;
    xmlNodePtr root = dokument_neu(&doc, "EricHoleFinanzaemter");
    for (int i = 0; i < ANZAHL(finanzaemter); i++) {
        if (strncmp(finanzaemter[i].nummer, landesnummer, 2) != 0)
            continue;
        xmlNodePtr fa = kind_neu(root, "Finanzamt", NULL);
        kind_neu(fa, "BuFaNummer", finanzaemter[i].nummer);
        kind_neu(fa, "Name", finanzaemter[i].name);
    }
    dokument_ausgeben(doc, h);
    return ERIC_OK;
}

int EricHoleFinanzamtsdaten(const char *bufaNr, EricRueckgabepufferHandle h)
{
    if (h == NULL || bufaNr == NULL)
        return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    int i = finanzamt_suchen(bufaNr);
    if (i < 0)
        return fehler(ERIC_GLOBAL_BUFANR_UNBEKANNT);
    xmlDocPtr doc;
    xmlNodePtr root = dokument_neu(&doc, "EricHoleFinanzamtsdaten");
    xmlNodePtr fa = kind_neu(root, "Finanzamtsdaten", NULL);
    kind_neu(fa, "BuFaNummer", finanzaemter[i].nummer);
    kind_neu(fa, "Name", finanzaemter[i].name);
    kind_neu(fa, "Strasse", finanzaemter[i].strasse);
    kind_neu(fa, "PLZ", finanzaemter[i].plz);
    kind_neu(fa, "Ort", finanzaemter[i].ort);
    dokument_ausgeben(doc, h);
    return ERIC_OK;
}

/* ---- Certificates ---- */

int EricGetHandleToCertificate(int *hZertifikat, int *pinUnterstuetzung, const char *pfad)
{
    if (hZertifikat == NULL || pfad == NULL)
        return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    struct stat s;
    FILE *f = fopen(pfad, "rb");
    if (f == NULL)
        return fehler(ERIC_CRYPT_E_PSE_PATH);
    int ok = fstat(fileno(f), &s) == 0 && S_ISREG(s.st_mode);
    fclose(f);
    if (!ok)
        return fehler(ERIC_CRYPT_E_PSE_PATH);
    for (int i = 0; i < MAX_ZERTIFIKATE; i++) {
        if (st.zert[i].id == 0) {
            st.zert[i].id = ++st.letzte_id;
            st.zert[i].pfad = strdup(pfad);
            *hZertifikat = st.zert[i].id;
            if (pinUnterstuetzung != NULL)
                *pinUnterstuetzung = 0;
            return ERIC_OK;
        }
    }
    return fehler(ERIC_CRYPT_E_MAX_SESSION);
}

static int zertifikat_slot(int handle)
{
    for (int i = 0; i < MAX_ZERTIFIKATE; i++)
        if (handle > 0 && st.zert[i].id == handle)
            return i;
    return -1;
}

int EricCloseHandleToCertificate(int hZertifikat)
{
    int i = zertifikat_slot(hZertifikat);
    if (i < 0)
        return fehler(ERIC_CRYPT_E_INVALID_HANDLE);
    free(st.zert[i].pfad);
    st.zert[i].pfad = NULL;
    st.zert[i].id = 0;
    return ERIC_OK;
}

/* One-line RFC 2253 form of a name, UTF-8 kept unescaped; caller frees. */
static char *name_text(const X509_NAME *name)
{
    BIO *bio = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(bio, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    char *data;
    long n = BIO_get_mem_data(bio, &data);
    char *text = malloc((size_t)n + 1);
    memcpy(text, data, (size_t)n);
    text[n] = '\0';
    BIO_free(bio);
    return text;
}

/*
 * Opens the PKCS#12 file with the PIN. On success returns ERIC_OK, the subject
 * in *subjekt (caller frees) and, if zert is not NULL, the certificate
 * (caller frees with X509_free).
 */
static int p12_oeffnen(const char *pfad, const char *pin, char **subjekt, X509 **zert)
{
    FILE *f = fopen(pfad, "rb");
    if (f == NULL)
        return ERIC_CRYPT_E_PSE_PATH;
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

static void zeit_text(const ASN1_TIME *t, char *out, size_t n)
{
    struct tm tm;
    memset(&tm, 0, sizeof(tm));
    ASN1_TIME_to_tm(t, &tm);
    strftime(out, n, "%Y-%m-%d %H:%M:%S", &tm);
}

int EricHoleZertifikatEigenschaften(int hZertifikat, const char *pin, EricRueckgabepufferHandle h)
{
    if (h == NULL)
        return fehler(ERIC_GLOBAL_UNGUELTIGER_PARAMETER);
    int i = zertifikat_slot(hZertifikat);
    if (i < 0)
        return fehler(ERIC_CRYPT_E_INVALID_HANDLE);
    char *subjekt = NULL;
    X509 *cert = NULL;
    int rc = p12_oeffnen(st.zert[i].pfad, pin, &subjekt, &cert);
    if (rc != ERIC_OK)
        return fehler(rc);

    char *issuer = name_text(X509_get_issuer_name(cert));
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
    char *serial = BN_bn2hex(bn);
    char von[32], bis[32];
    zeit_text(X509_get0_notBefore(cert), von, sizeof(von));
    zeit_text(X509_get0_notAfter(cert), bis, sizeof(bis));

    xmlDocPtr doc;
    xmlNodePtr root = dokument_neu(&doc, "EricHoleZertifikatEigenschaften");
    xmlNodePtr e = kind_neu(root, "Signaturzertifikateigenschaften", NULL);
    kind_neu(e, "Subject", subjekt);
    kind_neu(e, "Issuer", issuer);
    kind_neu(e, "Seriennummer", serial);
    kind_neu(e, "GueltigVon", von);
    kind_neu(e, "GueltigBis", bis);
    dokument_ausgeben(doc, h);

    OPENSSL_free(serial);
    BN_free(bn);
    free(issuer);
    free(subjekt);
    X509_free(cert);
    return ERIC_OK;
}

/* ---- Progress callbacks ---- */

int EricRegistriereGlobalenFortschrittCallback(EricFortschrittCallback cb, void *userData)
{
    st.global_cb = cb;
    st.global_daten = cb ? userData : NULL;
    return ERIC_OK;
}

int EricRegistriereFortschrittCallback(EricFortschrittCallback cb, void *userData)
{
    st.cb = cb;
    st.daten = cb ? userData : NULL;
    return ERIC_OK;
}

/* ---- EricBearbeiteVorgang ---- */

typedef struct {
    int schritt, schritte; /* current step number, steps of this call */
    int id, max;           /* current step id and its progress maximum */
    xmlDocPtr doc;
    xmlNodePtr *bloecke; /* the Nutzdatenblock elements */
    int anzahl;
    char *verfahren, *datenart, *vorgang;
    char *subjekt;      /* certificate subject, "" without krypto */
    char ticket[32];    /* TransferTicket once sent */
} vorgang_t;

static void fortschritt(vorgang_t *v, int pos)
{
    if (st.cb != NULL)
        st.cb(v->id, pos, v->max, st.daten);
}

static void schritt_beginn(vorgang_t *v, int id, int max)
{
    v->schritt++;
    v->id = id;
    v->max = max > 0 ? max : 1;
    if (st.global_cb != NULL)
        st.global_cb(id, v->schritt, v->schritte, st.global_daten);
    fortschritt(v, 0);
}

static int ist(xmlNodePtr n, const char *name)
{
    return n != NULL && n->type == XML_ELEMENT_NODE && strcmp((const char *)n->name, name) == 0;
}

static xmlNodePtr kind(xmlNodePtr parent, const char *name)
{
    for (xmlNodePtr c = parent ? parent->children : NULL; c != NULL; c = c->next)
        if (ist(c, name))
            return c;
    return NULL;
}

static xmlNodePtr nachfahre(xmlNodePtr n, const char *name)
{
    for (xmlNodePtr c = n ? n->children : NULL; c != NULL; c = c->next) {
        if (ist(c, name))
            return c;
        xmlNodePtr r = nachfahre(c, name);
        if (r != NULL)
            return r;
    }
    return NULL;
}

static int ist_blatt(xmlNodePtr n)
{
    for (xmlNodePtr c = n->children; c != NULL; c = c->next)
        if (c->type == XML_ELEMENT_NODE)
            return 0;
    return 1;
}

/* Text content of n without surrounding whitespace, "" for NULL; caller frees. */
static char *text(xmlNodePtr n)
{
    xmlChar *inhalt = n ? xmlNodeGetContent(n) : NULL;
    const char *s = inhalt ? (const char *)inhalt : "";
    while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n')
        s++;
    size_t len = strlen(s);
    while (len > 0 && strchr(" \t\r\n", s[len - 1]) != NULL)
        len--;
    char *r = strndup(s, len);
    xmlFree(inhalt);
    return r;
}

/* Collects the first parser error (level error or fatal) as German text. */
static void xml_fehler(void *ctx, xmlErrorPtr e)
{
    puffer_t *meldung = ctx;
    if (meldung->len > 0 || e == NULL || e->level < XML_ERR_ERROR)
        return;
    const char *msg = e->message ? e->message : "";
    int len = (int)strlen(msg);
    while (len > 0 && (msg[len - 1] == '\n' || msg[len - 1] == ' '))
        len--;
    puffer_printf(meldung, "XML nicht wohlgeformt: Zeile %d, Spalte %d: %.*s", e->line, e->int2, len, msg);
}

static int einlesen(vorgang_t *v, const char *daten, const char *datenartVersion, puffer_t *rueckgabe)
{
    schritt_beginn(v, ID_EINLESEN, 1);
    puffer_t meldung = {0};
    xmlSetStructuredErrorFunc(&meldung, xml_fehler);
    v->doc = xmlReadMemory(daten, (int)strlen(daten), "daten.xml", "UTF-8",
                           XML_PARSE_NONET | XML_PARSE_IGNORE_ENC);
    xmlSetStructuredErrorFunc(NULL, NULL);
    int rc = ERIC_OK;
    if (v->doc == NULL || meldung.len > 0) {
        puffer_set(rueckgabe, meldung.len > 0 ? meldung.data : "XML nicht wohlgeformt.");
        rc = ERIC_IO_PARSE_FEHLER;
    } else {
        xmlNodePtr root = xmlDocGetRootElement(v->doc);
        xmlNodePtr header = ist(root, "Elster") ? kind(root, "TransferHeader") : NULL;
        v->verfahren = text(kind(header, "Verfahren"));
        v->datenart = text(kind(header, "DatenArt"));
        v->vorgang = text(kind(header, "Vorgang"));
        const char *ende = strchr(datenartVersion, '_');
        size_t n = ende ? (size_t)(ende - datenartVersion) : strlen(datenartVersion);
        if (strlen(v->datenart) != n || strncmp(v->datenart, datenartVersion, n) != 0)
            rc = ERIC_GLOBAL_DATENARTVERSION_XML_INKONSISTENT;
        xmlNodePtr datenteil = ist(root, "Elster") ? kind(root, "DatenTeil") : NULL;
        for (xmlNodePtr c = datenteil ? datenteil->children : NULL; c != NULL; c = c->next) {
            if (!ist(c, "Nutzdatenblock"))
                continue;
            v->bloecke = realloc(v->bloecke, sizeof(xmlNodePtr) * (size_t)(v->anzahl + 1));
            v->bloecke[v->anzahl++] = c;
        }
    }
    free(meldung.data);
    fortschritt(v, v->max);
    return rc;
}

static int vorbereiten(vorgang_t *v, const eric_verschluesselungs_parameter_t *krypto)
{
    schritt_beginn(v, ID_VORBEREITEN, 1);
    int rc = ERIC_OK;
    if (krypto == NULL) {
        if (strcmp(v->vorgang, "send-Auth") == 0)
            rc = ERIC_GLOBAL_VERSCHLUESSELUNGS_PARAMETER_NICHT_ANGEGEBEN;
        else
            v->subjekt = strdup("");
    } else {
        int i = zertifikat_slot(krypto->zertifikatHandle);
        if (i < 0)
            rc = ERIC_CRYPT_E_INVALID_HANDLE;
        else
            rc = p12_oeffnen(st.zert[i].pfad, krypto->pin, &v->subjekt, NULL);
    }
    fortschritt(v, v->max);
    return rc;
}

static char *nutzdatenticket(xmlNodePtr block)
{
    return text(kind(kind(block, "NutzdatenHeader"), "NutzdatenTicket"));
}

/* Path of local names from the root, e.g. /Elster/DatenTeil/Nutzdatenblock/... */
static void pfad_von(xmlNodePtr n, puffer_t *p)
{
    if (n->parent != NULL && n->parent->type == XML_ELEMENT_NODE)
        pfad_von(n->parent, p);
    puffer_printf(p, "/%s", (const char *)n->name);
}

static void regel_fehler(xmlNodePtr liste, const char *ticket, xmlNodePtr n, const char *meldung)
{
    puffer_t pfad = {0};
    pfad_von(n, &pfad);
    xmlNodePtr f = kind_neu(liste, "FehlerRegelpruefung", NULL);
    kind_neu(f, "Nutzdatenticket", ticket);
    kind_neu(f, "Feldidentifikator", pfad.data);
    kind_neu(f, "Text", meldung);
    free(pfad.data);
}

/* Checks n and its descendants; returns the number of errors found. */
static int regeln_pruefen(xmlNodePtr n, const char *ticket, xmlNodePtr liste)
{
    int fehler_anzahl = 0;
    for (xmlNodePtr c = n->children; c != NULL; c = c->next) {
        if (c->type != XML_ELEMENT_NODE)
            continue;
        if (ist_blatt(c)) {
            char *wert = text(c);
            const char *name = (const char *)c->name;
            puffer_t meldung = {0};
            int rc;
            if (wert[0] == '\0')
                puffer_printf(&meldung, "Das Feld %s ist leer.", name);
            else if ((strcmp(name, "Steuernummer") == 0 || strcmp(name, "StNr") == 0)
                     && (rc = steuernummer_pruefen(wert)) != ERIC_OK)
                puffer_printf(&meldung, "Die Steuernummer '%s' ist ungültig: %s", wert, fehlertext(rc));
            if (meldung.len > 0) {
                regel_fehler(liste, ticket, c, meldung.data);
                fehler_anzahl++;
            }
            free(meldung.data);
            free(wert);
        } else {
            fehler_anzahl += regeln_pruefen(c, ticket, liste);
        }
    }
    return fehler_anzahl;
}

static int validieren(vorgang_t *v, puffer_t *rueckgabe)
{
    schritt_beginn(v, ID_VALIDIEREN, v->anzahl);
    xmlDocPtr fehler_doc, erfolg_doc;
    xmlNodePtr fehler_wurzel = dokument_neu(&fehler_doc, "EricBearbeiteVorgang");
    xmlNodePtr erfolg = kind_neu(dokument_neu(&erfolg_doc, "EricBearbeiteVorgang"), "Erfolg", NULL);
    int anzahl = 0;
    for (int i = 0; i < v->anzahl; i++) {
        char *ticket = nutzdatenticket(v->bloecke[i]);
        anzahl += regeln_pruefen(v->bloecke[i], ticket, fehler_wurzel);
        kind_neu(erfolg, "Nutzdatenticket", ticket);
        free(ticket);
        fortschritt(v, i + 1);
    }
    if (anzahl > 0) {
        dokument_ausgeben(fehler_doc, rueckgabe);
        xmlFreeDoc(erfolg_doc);
    } else {
        dokument_ausgeben(erfolg_doc, rueckgabe);
        xmlFreeDoc(fehler_doc);
    }
    if (v->anzahl == 0)
        fortschritt(v, v->max);
    return anzahl > 0 ? ERIC_GLOBAL_PRUEF_FEHLER : ERIC_OK;
}

/* Writes s to f with tabs and line breaks replaced by spaces (keeps the index one line per entry). */
static void feld_schreiben(FILE *f, const char *s)
{
    for (; *s; s++)
        fputc((*s == '\t' || *s == '\n' || *s == '\r') ? ' ' : *s, f);
}

/* The server's answer: Elster root, TransferHeader with RC; returns the DatenTeil. */
static xmlNodePtr antwort_neu(vorgang_t *v, xmlDocPtr *doc, const char *datum, int code, const char *rc_text)
{
    xmlNodePtr root = dokument_neu(doc, "Elster");
    xmlSetNs(root, xmlNewNs(root, BAD_CAST ELSTER_NS, NULL));
    xmlNodePtr th = kind_neu(root, "TransferHeader", NULL);
    xmlNewProp(th, BAD_CAST "version", BAD_CAST "11");
    kind_neu(th, "Verfahren", v->verfahren);
    kind_neu(th, "DatenArt", v->datenart);
    kind_neu(th, "Vorgang", v->vorgang);
    if (datum != NULL) {
        kind_neu(th, "TransferTicket", v->ticket);
        kind_neu(th, "EingangsDatum", datum);
    }
    char code_text[16];
    snprintf(code_text, sizeof(code_text), "%d", code);
    xmlNodePtr r = kind_neu(kind_neu(th, "RC", NULL), "Rueckgabe", NULL);
    kind_neu(r, "Code", code_text);
    kind_neu(r, "Text", rc_text);
    return kind_neu(root, "DatenTeil", NULL);
}

static xmlNodePtr antwort_block(xmlNodePtr datenteil, xmlNodePtr block, int code, const char *rc_text)
{
    char *ticket = nutzdatenticket(block);
    char code_text[16];
    snprintf(code_text, sizeof(code_text), "%d", code);
    xmlNodePtr nb = kind_neu(datenteil, "Nutzdatenblock", NULL);
    xmlNodePtr nh = kind_neu(nb, "NutzdatenHeader", NULL);
    xmlNewProp(nh, BAD_CAST "version", BAD_CAST "11");
    kind_neu(nh, "NutzdatenTicket", ticket);
    xmlNodePtr r = kind_neu(kind_neu(nh, "RC", NULL), "Rueckgabe", NULL);
    kind_neu(r, "Code", code_text);
    kind_neu(r, "Text", rc_text);
    free(ticket);
    return nb;
}

/* Adds Nutzdaten/Protokoll listing the kept data sets of this subject with that DatenArt. */
static void protokoll(xmlNodePtr block, const char *index, const char *subjekt, const char *datenart)
{
    xmlNodePtr p = kind_neu(kind_neu(block, "Nutzdaten", NULL), "Protokoll", NULL);
    kind_neu(p, "DatenArt", datenart);
    char *kopie = strdup(index), *rest = kopie, *zeile;
    while ((zeile = strsep(&rest, "\n")) != NULL) {
        char *ticket = strsep(&zeile, "\t"), *datum = strsep(&zeile, "\t");
        char *art = strsep(&zeile, "\t"), *subj = strsep(&zeile, "\t"), *tickets = zeile;
        if (tickets == NULL || strcmp(art, datenart) != 0 || strcmp(subj, subjekt) != 0)
            continue;
        xmlNodePtr e = kind_neu(p, "Eingang", NULL);
        kind_neu(e, "TransferTicket", ticket);
        kind_neu(e, "EingangsDatum", datum);
        char *t;
        while ((t = strsep(&tickets, ",")) != NULL)
            if (t[0] != '\0')
                kind_neu(e, "NutzdatenTicket", t);
    }
    free(kopie);
}

/* Returns the Empfaenger text of a block (caller frees) if it is not a known Finanzamt, else NULL. */
static char *empfaenger_unbekannt(xmlNodePtr block)
{
    xmlNodePtr empfaenger = kind(kind(block, "NutzdatenHeader"), "Empfaenger");
    char *emp = text(empfaenger);
    if (empfaenger != NULL && finanzamt_suchen(emp) < 0)
        return emp;
    free(emp);
    return NULL;
}

/* The server refuses the data set: an answer naming each unknown Empfaenger. */
static void abweisen(vorgang_t *v, puffer_t *serverantwort)
{
    xmlDocPtr doc;
    xmlNodePtr dt = antwort_neu(v, &doc, NULL, ERIC_TRANSFER_ERR_XML_NHEADER, "Daten wurden nicht angenommen.");
    for (int i = 0; i < v->anzahl; i++) {
        char *emp = empfaenger_unbekannt(v->bloecke[i]);
        if (emp != NULL) {
            puffer_t t = {0};
            puffer_printf(&t, "Der Empfänger '%s' ist kein bekanntes Finanzamt.", emp);
            antwort_block(dt, v->bloecke[i], ERIC_TRANSFER_ERR_XML_NHEADER, t.data);
            free(t.data);
            free(emp);
        } else {
            antwort_block(dt, v->bloecke[i], 0, "OK");
        }
    }
    dokument_ausgeben(doc, serverantwort);
}

/*
 * Keeps the data set in elster-server/: <ticket>.xml and one index line.
 * The index stays locked while it is read and extended, so the running number
 * (and with it the ticket) is unique across processes. On success sets
 * v->ticket, *nummer, datum and the previous index content in *index.
 */
static int ablegen(vorgang_t *v, const char *daten, int *nummer, char *datum, size_t datum_len, puffer_t *index)
{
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

    zeitstempel(datum, datum_len, "%Y%m%d%H%M%S");
    snprintf(v->ticket, sizeof(v->ticket), "ET%s%04d", datum, *nummer % 10000);
    pfad.len = 0;
    puffer_printf(&pfad, "%s/elster-server/%s.xml", st.logdir, v->ticket);
    int rc = ERIC_OK;
    FILE *x = fopen(pfad.data, "w");
    if (x == NULL || fputs(daten, x) == EOF)
        rc = ERIC_IO_FEHLER;
    if (x != NULL && fclose(x) != 0)
        rc = ERIC_IO_FEHLER;
    if (rc == ERIC_OK) {
        fprintf(f, "%s\t%s\t", v->ticket, datum);
        feld_schreiben(f, v->datenart);
        fputc('\t', f);
        feld_schreiben(f, v->subjekt);
        fputc('\t', f);
        for (int i = 0; i < v->anzahl; i++) {
            char *t = nutzdatenticket(v->bloecke[i]);
            if (i > 0)
                fputc(',', f);
            feld_schreiben(f, t);
            free(t);
        }
        fputc('\n', f);
    }
    if (fclose(f) != 0) /* also releases the lock */
        rc = ERIC_IO_FEHLER;
    free(pfad.data);
    if (rc != ERIC_OK)
        v->ticket[0] = '\0';
    return rc;
}

static int senden(vorgang_t *v, const char *daten, int *transferHandle, puffer_t *serverantwort)
{
    schritt_beginn(v, ID_SENDEN, v->anzahl + 1);
    int abgewiesen = 0;
    for (int i = 0; i < v->anzahl; i++) {
        char *emp = empfaenger_unbekannt(v->bloecke[i]);
        abgewiesen |= emp != NULL;
        free(emp);
        fortschritt(v, i + 1);
    }
    int rc, nummer = 0;
    char datum[16];
    puffer_t index = {0};
    if (abgewiesen) {
        abweisen(v, serverantwort);
        rc = ERIC_TRANSFER_ERR_XML_NHEADER;
    } else if ((rc = ablegen(v, daten, &nummer, datum, sizeof(datum), &index)) == ERIC_OK) {
        if (transferHandle != NULL)
            *transferHandle = nummer;
        xmlDocPtr doc;
        xmlNodePtr dt = antwort_neu(v, &doc, datum, 0, "Daten wurden erfolgreich angenommen.");
        for (int i = 0; i < v->anzahl; i++) {
            xmlNodePtr nb = antwort_block(dt, v->bloecke[i], 0, "OK");
            xmlNodePtr abholung = nachfahre(kind(v->bloecke[i], "Nutzdaten"), "Abholung");
            if (strcmp(v->datenart, "Datenabholung") == 0 && abholung != NULL) {
                char *art = text(kind(abholung, "DatenArt"));
                protokoll(nb, index.len > 0 ? index.data : "", v->subjekt, art);
                free(art);
            }
        }
        dokument_ausgeben(doc, serverantwort);
    }
    free(index.data);
    fortschritt(v, v->max);
    return rc;
}

/* ---- Printing: a plain one-page PDF ---- */

/* Appends a UTF-8 string as Latin-1 PDF string content, ( ) \ escaped. */
static void pdf_text(puffer_t *p, const char *s)
{
    const unsigned char *u = (const unsigned char *)s;
    while (*u) {
        unsigned int cp;
        int n = 1;
        if (*u < 0x80) {
            cp = *u;
        } else if ((*u & 0xE0) == 0xC0 && (u[1] & 0xC0) == 0x80) {
            cp = ((*u & 0x1Fu) << 6) | (u[1] & 0x3Fu);
            n = 2;
        } else {
            cp = '?'; /* not representable in Latin-1 */
            while ((u[n] & 0xC0) == 0x80)
                n++;
        }
        if (cp < 0x20)
            cp = ' ';
        else if (cp >= 0x7F && cp < 0xA0)
            cp = '?';
        if (cp == '(' || cp == ')' || cp == '\\')
            puffer_add(p, "\\", 1);
        char c = (char)cp;
        puffer_add(p, &c, 1);
        u += n;
    }
}

/* Collects "Name: Wert" for every leaf element below a Nutzdaten element. */
static void zeilen_sammeln(xmlNodePtr n, int in_nutzdaten, puffer_t *zeilen, int *anzahl)
{
    for (xmlNodePtr c = n->children; c != NULL; c = c->next) {
        if (c->type != XML_ELEMENT_NODE)
            continue;
        if (in_nutzdaten && ist_blatt(c)) {
            char *wert = text(c);
            puffer_printf(zeilen, "%s: %s", (const char *)c->name, wert);
            puffer_add(zeilen, "", 1); /* lines are separated by '\0' */
            (*anzahl)++;
            free(wert);
        } else {
            zeilen_sammeln(c, in_nutzdaten || ist(c, "Nutzdaten"), zeilen, anzahl);
        }
    }
}

static int drucken(vorgang_t *v, const eric_druck_parameter_t *druck)
{
    /* Lines separated by '\0': DatenArt, TransferTicket, then the data. */
    puffer_t zeilen = {0};
    int anzahl = 1;
    puffer_printf(&zeilen, "DatenArt: %s", v->datenart);
    puffer_add(&zeilen, "", 1);
    if (v->ticket[0] != '\0') {
        puffer_printf(&zeilen, "TransferTicket: %s", v->ticket);
        puffer_add(&zeilen, "", 1);
        anzahl++;
    }
    zeilen_sammeln((xmlNodePtr)v->doc, 0, &zeilen, &anzahl);
    schritt_beginn(v, ID_DRUCKEN, anzahl);

    /* Content stream: heading, the lines that fit above the foot, foot text. */
    puffer_t inhalt = {0};
    puffer_printf(&inhalt, "BT /F1 16 Tf 50 800 Td (%s) Tj ET\n", druck->vorschau == 1 ? "Entwurf" : "Ausdruck");
    int y = 770, nr = 0;
    for (size_t pos = 0; pos < zeilen.len; pos += strlen(zeilen.data + pos) + 1) {
        if (y >= 60) {
            puffer_printf(&inhalt, "BT /F1 10 Tf 50 %d Td (", y);
            pdf_text(&inhalt, zeilen.data + pos);
            puffer_printf(&inhalt, ") Tj ET\n");
            y -= 14;
        }
        fortschritt(v, ++nr);
    }
    if (druck->fussText != NULL) {
        puffer_printf(&inhalt, "BT /F1 8 Tf 50 30 Td (");
        pdf_text(&inhalt, druck->fussText);
        puffer_printf(&inhalt, ") Tj ET\n");
    }

    /* The PDF file with its cross-reference table. */
    puffer_t pdf = {0};
    long offsets[6];
    puffer_printf(&pdf, "%%PDF-1.4\n");
    offsets[1] = (long)pdf.len;
    puffer_printf(&pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    offsets[2] = (long)pdf.len;
    puffer_printf(&pdf, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
    offsets[3] = (long)pdf.len;
    puffer_printf(&pdf, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                        "/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>\nendobj\n");
    offsets[4] = (long)pdf.len;
    puffer_printf(&pdf, "4 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica "
                        "/Encoding /WinAnsiEncoding >>\nendobj\n");
    offsets[5] = (long)pdf.len;
    puffer_printf(&pdf, "5 0 obj\n<< /Length %lu >>\nstream\n", (unsigned long)inhalt.len);
    puffer_add(&pdf, inhalt.data, inhalt.len);
    puffer_printf(&pdf, "endstream\nendobj\n");
    long xref = (long)pdf.len;
    puffer_printf(&pdf, "xref\n0 6\n0000000000 65535 f \n");
    for (int i = 1; i <= 5; i++)
        puffer_printf(&pdf, "%010ld 00000 n \n", offsets[i]);
    puffer_printf(&pdf, "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", xref);

    int rc = ERIC_OK;
    FILE *f = druck->pdfName ? fopen(druck->pdfName, "wb") : NULL;
    if (f == NULL || fwrite(pdf.data, 1, pdf.len, f) != pdf.len)
        rc = ERIC_PRINT_UNGUELTIGER_DATEI_PFAD;
    if (f != NULL && fclose(f) != 0)
        rc = ERIC_PRINT_UNGUELTIGER_DATEI_PFAD;
    free(pdf.data);
    free(inhalt.data);
    free(zeilen.data);
    return rc;
}

int EricBearbeiteVorgang(const char *daten, const char *datenartVersion, int flags,
                         const eric_druck_parameter_t *druck, const eric_verschluesselungs_parameter_t *krypto,
                         int *transferHandle, EricRueckgabepufferHandle rueckgabe,
                         EricRueckgabepufferHandle serverantwort)
{
    int senden_flag = (flags & ERIC_SENDE) != 0, drucken_flag = (flags & ERIC_DRUCKE) != 0;
    vorgang_t v;
    memset(&v, 0, sizeof(v));
    v.schritte = 2 + (senden_flag ? 2 : 0) + (drucken_flag ? 1 : 0);

    int rc = ERIC_OK;
    if (daten == NULL || datenartVersion == NULL || rueckgabe == NULL
        || (senden_flag && serverantwort == NULL) || (drucken_flag && druck == NULL))
        rc = ERIC_GLOBAL_UNGUELTIGER_PARAMETER;
    else if (st.logdir == NULL)
        rc = ERIC_GLOBAL_NICHT_INITIALISIERT;
    if (rueckgabe != NULL)
        puffer_set(rueckgabe, "");
    if (serverantwort != NULL)
        puffer_set(serverantwort, "");

    if (rc == ERIC_OK)
        rc = einlesen(&v, daten, datenartVersion, rueckgabe);
    if (rc == ERIC_OK && senden_flag)
        rc = vorbereiten(&v, krypto);
    if (rc == ERIC_OK)
        rc = validieren(&v, rueckgabe);
    if (rc == ERIC_OK && senden_flag)
        rc = senden(&v, daten, transferHandle, serverantwort);
    if (rc == ERIC_OK && drucken_flag)
        rc = drucken(&v, druck);

    log_zeile("EricBearbeiteVorgang datenartVersion=%s flags=%d rc=%d",
              datenartVersion ? datenartVersion : "(null)", flags, rc);
    xmlFreeDoc(v.doc);
    free(v.bloecke);
    free(v.verfahren);
    free(v.datenart);
    free(v.vorgang);
    free(v.subjekt);
    return fehler(rc);
}
