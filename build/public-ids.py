# Writes src/main/res/values/public.xml: every resource defined in res/ that R.java names, pinned to its R.java id.
# aapt 1 pins only ids that values/ declare, so the ids that layouts create with @+id are also
# listed in src/main/res/values/ids.xml.
# Run after adding resources: python3 build/public-ids.py
import re,os,glob
root=os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
r=open(root+'/src/main/java/de/garmemex/hitradioffh/R.java').read()
ids={}
cls=None
for line in r.splitlines():
    m=re.match(r'\s*public static final class (\w+)',line)
    if m: cls=m.group(1); continue
    m=re.match(r'\s*public static int (\w+) = (\d+);',line)
    if m and cls!='styleable': ids[(cls,m.group(1))]=int(m.group(2))
defined=set()
layout_ids=set()
res=root+'/src/main/res'
for d in os.listdir(res):
    t=d.split('-')[0]
    if t=='values':
        for f in glob.glob(f'{res}/{d}/*.xml'):
            if f.endswith('public.xml') or f.endswith('/values/ids.xml'): continue
            s=open(f).read()
            for m in re.finditer(r'<(string-array|integer-array|string|color|dimen|bool|integer|style|array|attr|item type="id"|declare-styleable|drawable|plurals)\b[^>]*?name="([^"]+)"',s):
                k=m.group(1); n=m.group(2)
                k={'string-array':'array','integer-array':'array','item type="id"':'id'}.get(k,k)
                if k=='declare-styleable':
                    continue
                defined.add((k,n.replace('.','_')))
            for m in re.finditer(r'<declare-styleable[^>]*>(.*?)</declare-styleable>',s,re.S):
                for a in re.finditer(r'<attr name="([^":]+)"',m.group(1)):
                    defined.add(('attr',a.group(1)))
            for m in re.finditer(r'\bandroid:id="@\+id/(\w+)"',s): defined.add(('id',m.group(1)))
    else:
        for f in os.listdir(f'{res}/{d}'):
            defined.add((t,f.split('.')[0]))
            s=open(f'{res}/{d}/{f}','rb').read().decode('utf-8','ignore')
            for m in re.finditer(r'"@\+id/(\w+)"',s): defined.add(('id',m.group(1))); layout_ids.add(m.group(1))
names={}
for (k,n),v in ids.items():
    if (k,n) in defined: names[(k,n)]=v
# style names in R use '_' for '.', find the real name
styles={}
for f in glob.glob(f'{res}/values*/*.xml'):
    for m in re.finditer(r'<style name="([^"]+)"',open(f).read()): styles[m.group(1).replace('.','_')]=m.group(1)
out=['<?xml version="1.0" encoding="utf-8"?>','<!-- the app\'s resources keep the ids of the committed R.java -->','<resources>']
for (k,n),v in sorted(names.items(),key=lambda x:x[1]):
    nm=styles.get(n,n) if k=='style' else n
    out.append(f'    <public type="{k}" name="{nm}" id="0x{v:08x}" />')
out.append('</resources>')
open(res+'/values/public.xml','w').write('\n'.join(out)+'\n')
pinned_ids=sorted(n for (k,n) in names if k=='id' and n in layout_ids)
open(res+'/values/ids.xml','w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
    +''.join(f'    <item type="id" name="{n}" />\n' for n in pinned_ids)+'</resources>\n')
print(len(names),'pinned')
