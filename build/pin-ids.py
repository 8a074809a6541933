# Writes src/main/res/values/public.xml (and ids.xml) pinning AppResources' color/id/layout/string
# handles that have a resource.
import re, os, glob
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
src = open('src/main/java/com/bralaza/app/AppResources.java').read()
handles = {}
for m in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', src, re.S):
    handles[m.group(1)] = re.findall(r'public static int (\w+) = (\d+);', m.group(2))
res = 'src/main/res'
existing = {'color': set(), 'string': set(), 'layout': set(), 'id': set()}
for f in glob.glob(res + '/values*/*.xml'):
    if f.endswith('public.xml') or f.endswith('ids.xml'): continue
    t = open(f).read()
    existing['color'] |= set(re.findall(r'<color name="(\w+)"', t))
    existing['string'] |= set(re.findall(r'<string name="(\w+)"', t))
for f in glob.glob(res + '/layout/*.xml'):
    existing['layout'].add(os.path.basename(f)[:-4])
    existing['id'] |= set(re.findall(r'"@\+id/(\w+)"', open(f).read()))
out = ['<?xml version="1.0" encoding="utf-8"?>',
       '<!-- Keeps the numbers that AppResources.java holds for these resources. -->', '<resources>']
ids = []
for kind in ('color', 'id', 'layout', 'string'):
    for name, value in handles[kind]:
        if name in existing[kind]:
            out.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, name, int(value)))
            if kind == 'id': ids.append(name)
out.append('</resources>')
open(res + '/values/public.xml', 'w').write('\n'.join(out) + '\n')
open(res + '/values/ids.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    ''.join('    <item type="id" name="%s" />\n' % n for n in ids) + '</resources>\n')
print({k: sum(1 for n, _ in handles[k] if n in existing[k]) for k in existing}, {k: len(handles[k]) for k in existing})
